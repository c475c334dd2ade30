/*
 * Fetches ICE server settings by an authenticated GET to the iceservers path under the base URL.
 */
package com.evbenor.mobilecorekmm.network

import com.evbenor.mobilecorekmm.network.models.IceServersWrapper
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import kotlinx.serialization.decodeFromString

class IceServersApiService: BaseApiService() {
    suspend fun getIceServers(authToken: String, peerId: String): IceServersWrapper {
        val endpoint = getUrl("iceservers")

        val response: String = client.get {
            header("Authorization", "Bearer $authToken")
            // The peer id goes out as a tracing header.
            header("dyte-tracing-id", peerId)
            url(endpoint)
        }

        // The shared Json ignores unknown keys in the reply.
        return json.decodeFromString(response)
    }
}

/*
 * Fetches a user preset for a room by posting a JSON request to the v1/userpreset endpoint and
 * decoding the JSON reply into UserPresetData. The request body is built from the room name, the
 * auth token and the fixed client type and version constants.
 */
package com.evbenor.mobilecorekmm.network

import com.evbenor.mobilecorekmm.network.models.UserPresetData
import com.evbenor.mobilecorekmm.network.models.UserPresetRequestModel

import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

const val VERSION = "0.5.0"
const val CLIENT_TYPE = "CLIENT_APP"

@ExperimentalSerializationApi
class UserPresetApiService : BaseApiService() {
    suspend fun loadUserPreset(roomName: String, authToken: String): UserPresetData {
        val response = client.post<String> {
            url(getUrl("v1/userpreset"))
            body = TextContent(
                text = json.encodeToString(
                    createUserPresetRequestModel(roomName, authToken)
                ),
                contentType = ContentType.Application.Json
            )
        }
        // Decoding throws a serialization error if the reply does not match UserPresetData.
        return json.decodeFromString(response)
    }

    /**
     * The auth token travels in the body as the participant id, not in a header.
     */
    private fun createUserPresetRequestModel(roomName: String, authToken: String) =
        UserPresetRequestModel(
            customParticipantId = authToken,
            clientType = CLIENT_TYPE,
            roomName = roomName,
            clientVersion = VERSION,
        )
}

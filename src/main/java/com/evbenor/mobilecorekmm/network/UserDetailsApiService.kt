/*
 * Fetches basic user details for a given auth token: getUserDetails sends a GET with that bearer
 * token through the inherited client and decodes the string reply into UserDataWrapper.
 */
package com.evbenor.mobilecorekmm.network

import com.evbenor.mobilecorekmm.network.models.UserDataWrapper

import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString

@ExperimentalSerializationApi
class UserDetailsApiService : BaseApiService() {

    suspend fun getUserDetails(authToken: String): UserDataWrapper {
        val response = client.request<String> {
            header(HttpHeaders.Authorization, "Bearer $authToken")
            // The method is set explicitly because the generic request builder is used here, not a
            // get-specific helper.
            method = HttpMethod.Get
            url(getUrl("auth/basicUserDetails"))
        }
        return json.decodeFromString(response)
    }

}

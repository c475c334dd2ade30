/*
 * Fetches meeting session details for a room with one GraphQL POST. getMeetingSessionDetails gets
 * its body from createRequestModel, which pairs the fixed query text with the room name as a
 * variable. It serializes that with the inherited json instance, sends it with a bearer token
 * through the inherited client, and decodes the string reply into MeetingSessionDataWrapper.
 */
package com.evbenor.mobilecorekmm.network

import com.evbenor.mobilecorekmm.network.models.GraphQlRequest
import com.evbenor.mobilecorekmm.network.models.GraphQlRequestVariables
import com.evbenor.mobilecorekmm.network.models.MeetingSessionDataWrapper

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@ExperimentalSerializationApi
class MeetingSessionApiService: BaseApiService() {

    suspend fun getMeetingSessionDetails(roomName: String, authToken: String): MeetingSessionDataWrapper {
        val response = client.post<String> {
            header(HttpHeaders.Authorization, "Bearer $authToken")
            body = TextContent(
                json.encodeToString(createRequestModel(roomName, authToken)),
                ContentType.Application.Json
            )
            url(getUrl("graphql"))
        }
        // The reply is read whole as a String and decoded here, so a body that does not match the
        // wrapper's shape makes decoding throw.
        return json.decodeFromString(response)
    }

    private fun createRequestModel(
        roomName: String,
        authToken: String
    ): GraphQlRequest {
        val gqlRequest = GraphQlRequestVariables(
            roomName = roomName,
            password = "",
        )

        return GraphQlRequest(
            query = GRAPHQL_REQUEST_QUERY,
            variables = gqlRequest
        )
    }

    companion object{
        /**
         * Raw strings take no escapes, so ${'$'} inserts a literal dollar sign, giving the GraphQL
         * variables $roomName and $password.
         */
        private const val GRAPHQL_REQUEST_QUERY = """
query Session(${'$'}roomName: String!, ${'$'}password: String) {
	session(roomName: ${'$'}roomName, password: ${'$'}password) {
	  title,
	  roomNodeLink,
	  roomName,
	  password
	}
  }
"""
    }

}

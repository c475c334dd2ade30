/*
 * Supplies the query parameters for the room socket connection, combining the meeting's room name
 * and auth token with the peer id and fixed version values.
 */
package com.evbenor.mobilecorekmm.common

import com.evbenor.mobilecorekmm.models.MeetingInfo

object UrlConstants {
    private const val QUERY_PARAM_ROOM_URL = "roomURL"
    private const val QUERY_PARAM_PEER_ID = "peerId"
    private const val QUERY_PARAM_AUTH_TOKEN = "authToken"
    private const val QUERY_PARAM_VERSION = "version"

    /**
     * Returns a new mutable map on each call, with every value passed through exactly as given and
     * not encoded.
     */
    fun getRoomSocketLinkQueryParams(peerId: String, mInfo: MeetingInfo): Map<String, String> {
        return hashMapOf(
            QUERY_PARAM_ROOM_URL to mInfo.roomName,
            QUERY_PARAM_PEER_ID to peerId,
            QUERY_PARAM_AUTH_TOKEN to mInfo.authToken,
            QUERY_PARAM_VERSION to VERSION,
            "EIO" to "4"
        )
    }

    private const val VERSION = "0.5.0"
}

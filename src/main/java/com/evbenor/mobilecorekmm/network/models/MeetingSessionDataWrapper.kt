/*
 * Decodes the session reply; a missing roomNodeLink becomes null, but a missing data or session
 * key fails decoding.
 */
package com.evbenor.mobilecorekmm.network.models

import kotlinx.serialization.Serializable

/**
 * The GraphQL session reply: {"data": {"session": {"roomNodeLink": ...}}}.
 */
@Serializable
data class MeetingSessionDataWrapper(
    val data: MeetingSessionData
)

@Serializable
data class MeetingSessionData(
    val session: MeetingSession
)

@Serializable
data class MeetingSession(
    val roomNodeLink: String? = null
)

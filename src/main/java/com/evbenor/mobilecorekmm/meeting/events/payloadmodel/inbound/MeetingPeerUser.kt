package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A peer as the server describes it; every field may be missing.
 */
@Serializable
data class MeetingPeerUser(
    val id: String? = null,
    val userId: String? = null,
    val displayName: String? = null,
    val picture: String? = null,
    val isHost: Boolean? = null,
    val clientSpecificId: String? = null,
    val flags: JsonElement? = null,
    val device: Device? = null,
    val audioMuted: Boolean? = null,
) : BasePayloadModel()

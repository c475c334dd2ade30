package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The router's RTP capabilities, kept as the server gives them: they are loaded into the media
 * device and sent back with joinRoom.
 */
@Serializable
data class RouterCapabilitiesModel(
    val codecs: JsonElement? = null,
    val headerExtensions: JsonElement? = null,
) : BasePayloadModel()

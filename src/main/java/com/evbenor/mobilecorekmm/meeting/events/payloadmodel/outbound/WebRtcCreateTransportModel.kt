package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A transport the server created; its parameters are handed to the media client as JSON text.
 */
@Serializable
data class WebRtcCreateTransportModel(
    val id: String? = null,
    val iceParameters: JsonElement? = null,
    val iceCandidates: JsonElement? = null,
    val dtlsParameters: JsonElement? = null,
) : BasePayloadModel()

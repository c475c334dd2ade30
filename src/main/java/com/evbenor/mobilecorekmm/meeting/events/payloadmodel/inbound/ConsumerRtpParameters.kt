package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The RTP parameters of a consumer, kept as the server gives them so that encoding them again
 * hands the same parameters to the media client.
 */
@Serializable
data class ConsumerRtpParameters(
    val mid: String? = null,
    val codecs: JsonElement? = null,
    val headerExtensions: JsonElement? = null,
    val encodings: JsonElement? = null,
    val rtcp: JsonElement? = null,
)

package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * This opt-in marker on the class means code using it must opt in too.
 */
@ExperimentalSerializationApi
@Serializable
data class WebSocketConsumerModel(
    val id: String? = null,
    val producerId: String? = null,
    val kind: String? = null,
    val rtpParameters: ConsumerRtpParameters? = null,
    val appData: ConsumerAppData? = null,
) : BasePayloadModel()

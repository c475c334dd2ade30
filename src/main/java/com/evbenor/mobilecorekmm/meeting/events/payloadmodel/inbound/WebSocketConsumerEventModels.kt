/*
 * Consumer and transport socket payloads; every field defaults to null, so a message missing a key
 * still decodes.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketConnectTransportModel(
    val id: String? = null,
    val producing: Boolean? = null,
) : BasePayloadModel()

@Serializable
data class WebSocketConsumerResumedModel(
    val id: String? = null
) : BasePayloadModel()

@Serializable
data class WebSocketConsumerClosedModel(
    val id: String? = null
) : BasePayloadModel()

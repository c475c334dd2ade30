/*
 * Inbound payload decoded by kotlinx.serialization that carries one optional, mutable id on top of
 * BasePayloadModel.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JsonNames is experimental, so this opt-in is required; an absent id key decodes to null.
 */
@ExperimentalSerializationApi
@Serializable
internal data class WebSocketProducerClosedModel(
    @JsonNames("id")
    var id: String? = null
) : BasePayloadModel()

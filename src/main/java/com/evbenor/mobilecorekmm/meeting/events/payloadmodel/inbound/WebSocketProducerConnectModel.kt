/*
 * Inbound payload decoded by kotlinx.serialization that carries one optional, read-only id on top
 * of BasePayloadModel.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JsonNames needs this opt-in; when the id key is missing, the default null is kept.
 */
@ExperimentalSerializationApi
@Serializable
internal data class WebSocketProducerConnectModel(
    @JsonNames("id")
    val id: String? = null
) : BasePayloadModel()

/*
 * Wraps a list of WebSocketChatMessage entries as one serializable payload; a missing messages key
 * decodes to null, not to an empty list.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The experimental-API marker is needed because JsonNames belongs to kotlinx.serialization's
 * experimental API.
 */
@ExperimentalSerializationApi
@Serializable
data class WebSocketChatMessagesModel(
    @JsonNames("messages")
    val messages: List<WebSocketChatMessage>? = null,
) : BasePayloadModel()

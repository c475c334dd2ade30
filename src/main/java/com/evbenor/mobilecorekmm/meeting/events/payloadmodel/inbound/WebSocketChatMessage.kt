/*
 * Holds one chat entry decoded with kotlinx.serialization; WebSocketChatMessagesModel collects
 * these in its messages list.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Only message may be absent from the input, where it becomes null; a missing userId, displayName
 * or type makes decoding fail.
 */
@Serializable
data class WebSocketChatMessage (
    val message: String? = null,
    val userId: String,
    val displayName: String,
    val type: Int
): BasePayloadModel()

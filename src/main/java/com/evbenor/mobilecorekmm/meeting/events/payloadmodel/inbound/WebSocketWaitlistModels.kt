package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketWaitlistPeerAdded(
    val id: String,
    val name: String,
) : BasePayloadModel()

/**
 * The accepted, rejected and closed events are told apart by their type alone; nothing of their
 * payload is read.
 */
@Serializable
class WebSocketWaitlistPeerAccepted : BasePayloadModel()

@Serializable
class WebSocketWaitlistPeerRejected : BasePayloadModel()

@Serializable
class WebSocketWaitlistPeerClosed : BasePayloadModel()

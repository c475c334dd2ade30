package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketWaitlistPeerAdded(
    val id: String,
    val name: String,
) : BasePayloadModel()

/**
 * The accepted and rejected events are told apart by their type alone; nothing of their payload
 * is read.
 */
@Serializable
class WebSocketWaitlistPeerAccepted : BasePayloadModel()

@Serializable
class WebSocketWaitlistPeerRejected : BasePayloadModel()

/**
 * id is the peer whose waitlist entry is closed.
 */
@Serializable
data class WebSocketWaitlistPeerClosed(
    val id: String,
) : BasePayloadModel()

package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketPeerLeftModel(
    val peerId: String
) : BasePayloadModel()

/**
 * Carried by both peer-muted and peer-unmuted.
 */
@Serializable
data class WebSocketPeerMuteModel(
    val peerId: String? = null
) : BasePayloadModel()

/**
 * Nothing of the selected peers is read yet.
 */
@Serializable
class WebSocketSelectedPeersModel : BasePayloadModel()

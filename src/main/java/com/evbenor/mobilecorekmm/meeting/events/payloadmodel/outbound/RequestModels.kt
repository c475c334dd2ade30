package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.Device
import kotlinx.serialization.Serializable

/**
 * No defaults, so all three flags are always sent.
 */
@Serializable
data class CreateWebRTCTransportPayloadRequestModel(
    val consuming: Boolean,
    val producing: Boolean,
    val isMobile: Boolean,
)

/**
 * Filled field by field before joinRoom; fields left null are not sent.
 */
@Serializable
class JoinRoomPayloadRequestModel {
    var device: Device? = null
    var displayName: String? = null
    var rtpCapabilities: RouterCapabilitiesModel? = null
}

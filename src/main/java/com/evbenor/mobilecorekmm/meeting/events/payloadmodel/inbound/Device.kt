package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * The device a peer joins from; sent with joinRoom and given back with each peer.
 */
@Serializable
data class Device(
    val isMobile: Boolean? = null
)

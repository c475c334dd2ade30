package com.evbenor.mobilecorekmm.network.models

import kotlinx.serialization.Serializable

@Serializable
data class IceServersWrapper(
    val iceServers: List<IceServerData>
)

/**
 * username and credential are absent for servers that need no login, such as STUN.
 */
@Serializable
data class IceServerData(
    val url: String,
    val username: String? = null,
    val credential: String? = null,
)

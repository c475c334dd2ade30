/*
 * Preset request; all four fields are required and always sent.
 */
package com.evbenor.mobilecorekmm.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserPresetRequestModel(
    val customParticipantId: String,
    val clientType: String,
    val roomName: String,
    val clientVersion: String,
)

/*
 * Holds two optional waiting room theme flags, read from JSON where the snake_case keys are also
 * accepted as alternative names.
 */
package com.evbenor.mobilecorekmm.network.models

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@ExperimentalSerializationApi
@Serializable
data class UserPresetWaitingRoomTheme(
    @JsonNames("is_enabled")
    var isEnabled: Boolean? = null,
    @JsonNames("enable_preview")
    var enablePreview: Boolean? = null
)

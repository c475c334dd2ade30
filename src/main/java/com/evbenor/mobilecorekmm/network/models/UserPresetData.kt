package com.evbenor.mobilecorekmm.network.models

import kotlinx.serialization.Serializable

/**
 * The user preset reply; nothing of it is read yet, so every key is skipped when decoding.
 */
@Serializable
class UserPresetData

package com.evbenor.mobilecorekmm.network.models

import kotlinx.serialization.Serializable

/**
 * The features feed; nothing of it is read yet, so every key is skipped when decoding.
 */
@Serializable
class FeaturesData

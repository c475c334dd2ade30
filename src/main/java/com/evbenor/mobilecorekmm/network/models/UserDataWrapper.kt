package com.evbenor.mobilecorekmm.network.models

import kotlinx.serialization.Serializable

/**
 * The basic user details reply; nothing of it is read yet, so every key is skipped when decoding.
 */
@Serializable
class UserDataWrapper

package com.evbenor.mobilecorekmm.network

/**
 * Sent as clientVersion, and CLIENT_TYPE as clientType, in every user preset request.
 */
const val VERSION = "0.5.0"
const val CLIENT_TYPE = "CLIENT_APP"

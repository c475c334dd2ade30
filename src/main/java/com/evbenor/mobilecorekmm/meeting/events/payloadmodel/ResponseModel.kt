/*
 * Serializable envelope pairing a type string with an untyped JSON object payload.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class ResponseModel(
    val type: String,
    val payload: JsonObject
)

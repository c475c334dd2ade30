/*
 * Outbound room state; a missing title decodes as null.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

@Serializable
data class RoomState(
    val displayTitle: String? = null
)

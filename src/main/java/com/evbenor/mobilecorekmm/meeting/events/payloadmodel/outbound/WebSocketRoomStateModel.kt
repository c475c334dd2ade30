/*
 * Serializable payload model holding an optional room state, decoded from JSON under the key
 * roomState.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@ExperimentalSerializationApi
@Serializable
data class WebSocketRoomStateModel(
    @JsonNames("roomState")
    val roomState: RoomState? = null
) : BasePayloadModel()

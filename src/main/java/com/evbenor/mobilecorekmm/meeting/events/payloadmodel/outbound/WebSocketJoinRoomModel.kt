package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.MeetingPeerUser
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Model class which contains properties of the payload of
 * the outbound web socket join room event
 */
@ExperimentalSerializationApi
@Serializable
data class WebSocketJoinRoomModel(
    @JsonNames("waitlisted")
    val waitlisted: Boolean? = null,
    @JsonNames("peers")
    val peers: List<MeetingPeerUser>? = null,
    @JsonNames("legacyMode")
    val legacyMode: Int? = null,
    @JsonNames("waitlistedPeers")
    val waitlistedPeers: List<MeetingPeerUser>? = null
) : BasePayloadModel()

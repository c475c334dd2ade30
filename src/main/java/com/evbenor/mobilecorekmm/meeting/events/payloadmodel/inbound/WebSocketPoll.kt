package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketPoll(
    val id: String,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<WebSocketPollOption>,
)

@Serializable
data class WebSocketPollOption(
    val text: String,
    val votes: List<WebSocketPollVote>,
    val count: Int,
)

@Serializable
data class WebSocketPollVote(
    val id: String,
    val name: String,
)

/**
 * One poll, sent when a poll is created or voted on.
 */
@Serializable
data class WebSocketPollModel(
    val poll: WebSocketPoll
) : BasePayloadModel()

/**
 * All polls of the room, keyed by poll id.
 */
@Serializable
data class WebSocketPollsModel(
    val polls: Map<String, WebSocketPoll>? = null
) : BasePayloadModel()

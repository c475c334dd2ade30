package com.evbenor.mobilecorekmm

import com.evbenor.mobilecorekmm.models.DyteChatMessage
import com.evbenor.mobilecorekmm.models.DyteParticipant
import com.evbenor.mobilecorekmm.models.DytePoll
import com.evbenor.mobilecorekmm.models.DyteRoomParticiapants
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi

/**
 * Only the three join callbacks and the two permission callbacks lack a default body, so every
 * implementer must override them. The other callbacks default to doing nothing.
 */
@ExperimentalSerializationApi
@DelicateCoroutinesApi
interface DyteMeetingRoomEventsListener {

    /**
     * Denotes that meeting join has started
     */
    fun onMeetingRoomJoinStarted()

    /**
     * Call back to denote that dyte meeting room has been joined
     */
    fun onMeetingRoomJoined()

    /**
     * Receives the exception that stopped the join. It is the failure counterpart of
     * onMeetingRoomJoined.
     */
    fun onMeetingRoomJoinFailed(exception: Exception)

    /**
     * Call back to get notified about chat updates
     */
    fun onChatUpdates(
        newMessage: Boolean,
        message: List<DyteChatMessage>,
        messages: List<DyteChatMessage>
    ) {
    }

    /**
     * Call back to get real time poll updates in the meeting
     */
    fun onPollUpdates(
        newPoll: Boolean,
        polls: List<DytePoll>,
        updatedPoll: DytePoll?
    ) {
    }

    /**
     * Denotes callback for participants update in the meeting
     * @param participants Instance to participant list
     */
    fun onParticipantsUpdated(participants: DyteRoomParticiapants) {}

    /**
     * Denotes callback for participant joined in the meeting
     * @param participant Instance to participant who joined in the meeting
     */
    fun onParticipantJoin(participant: DyteParticipant) {
    }

    /**
     * Denotes callback for participant left in the meeting
     * @param participant Instance to participant who left in the meeting
     */
    fun onParticipantLeave(participant: DyteParticipant) {
    }

    /**
     * Denotes callback for participant update in the meeting
     * @param participant Instance to participant who was updated in the meeting
     */
    fun onParticipantUpdated(participant: DyteParticipant) {
    }

    /**
     * This is the same pair as on DyteClient. Neither has a default body.
     */
    fun onPermissionDenied()
    fun onPermissionDeniedAlways()
}

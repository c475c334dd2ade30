package com.evbenor.mobilecorekmm

import com.evbenor.mobilecorekmm.models.DyteParticipant
import com.evbenor.mobilecorekmm.models.MeetingInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi

/**
 * Denotes entry point of Dyte Mobile Client
 */
@ExperimentalSerializationApi
@DelicateCoroutinesApi
interface DyteClient {

    /**
     * Starts the meeting
     * @param meetingInfo Instance to the meeting info used to start the meeting
     * @param coroutineScope Scope the meeting is started in
     */
    suspend fun start(meetingInfo: MeetingInfo, coroutineScope: CoroutineScope)

    /**
     * Sets the listener for participant network events
     * @param participantEventsListener Instance to Event listener for DyteParticipant
     * @see DyteParticipantEventsListener
     */
    fun setParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener)

    /**
     * Sets the listener for self network events
     * @param selfEventsListener Instance to Event listener for self DyteParticipant
     * @see DyteSelfEventsListener
     */
    fun setSelfEventsListener(selfEventsListener: DyteSelfEventsListener)

    /**
     * Get self instance of the client
     */
    val self: DyteParticipant


    /**
     * Leaves the meeting
     */
    fun leaveCall()

    /**
     * Sets the listener for room-level events: join progress, chat, polls, participants and
     * permission callbacks.
     */
    fun setMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener)

    // polls
    fun voteForPoll(pollId: String, index: Int)

    /**
     * Permission callbacks
     */
    fun onPermissionDeniedAlways()
    /**
     * DyteMeetingRoomEventsListener declares this same pair of permission callbacks,
     * onPermissionDenied and onPermissionDeniedAlways.
     */
    fun onPermissionDenied()
}

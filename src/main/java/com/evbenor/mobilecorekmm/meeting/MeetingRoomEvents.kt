/*
 * Callbacks MeetingManager implements to learn whether a join request was accepted or rejected and
 * when the local participant has joined.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.models.DyteParticipant
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi

@DelicateCoroutinesApi
@ExperimentalSerializationApi
interface MeetingRoomEvents {
    fun onMeetingJoiningRequestRejected()
    fun onMeetingJoiningRequestAccepted()
    fun onCurrentUserJoined(dyteParticipant: DyteParticipant)
}

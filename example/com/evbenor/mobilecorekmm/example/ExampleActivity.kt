/*
 * onCreate sets three listeners on one client, and each listener only prints what it is given. It
 * then starts the join with settings read from system properties. Only the room listener's
 * onMeetingRoomJoined sets the joined flag. onDestroy reads that flag to decide whether to leave.
 */
package com.evbenor.mobilecorekmm.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.evbenor.mobilecorekmm.AndroidMeetingInfo
import com.evbenor.mobilecorekmm.DyteAndroidClient
import com.evbenor.mobilecorekmm.DyteMeetingRoomEventsListener
import com.evbenor.mobilecorekmm.DyteParticipantEventsListener
import com.evbenor.mobilecorekmm.DyteSelfEventsListener
import com.evbenor.mobilecorekmm.models.DyteChatMessage
import com.evbenor.mobilecorekmm.models.DyteParticipant
import com.evbenor.mobilecorekmm.models.DytePoll
import com.evbenor.mobilecorekmm.models.DyteRoomParticiapants
import com.evbenor.mobilecorekmm.models.MeetingInfo

/**
 * The example host: joins the room that the settings example.room and example.token name, and
 * prints each callback of the library as it comes.
 */
class ExampleActivity : FragmentActivity() {
    /**
     * One client per activity; every listener is set on it before start runs at the end of
     * onCreate.
     */
    private val client = DyteAndroidClient()
    /**
     * Set true only in onMeetingRoomJoined and never reset, so a failed or unfinished join leaves
     * it false.
     */
    private var joined = false

    /**
     * Every callback prints through here, so each line reads like "example: onAudioUpdate true".
     */
    private fun show(callback: String) = println("example: $callback")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        client.setMeetingRoomEventsListener(object : DyteMeetingRoomEventsListener {
            override fun onMeetingRoomJoinStarted() = show("onMeetingRoomJoinStarted")
            // also runs after the line is printed, raising the flag that onDestroy checks.
            override fun onMeetingRoomJoined() = show("onMeetingRoomJoined").also { joined = true }
            override fun onMeetingRoomJoinFailed(exception: Exception) = show("onMeetingRoomJoinFailed $exception")
            // Prints message whole but only the size of messages, e.g. "onChatUpdates new=true
            // [m], 5 in all".
            override fun onChatUpdates(newMessage: Boolean, message: List<DyteChatMessage>, messages: List<DyteChatMessage>) =
                show("onChatUpdates new=$newMessage $message, ${messages.size} in all")
            override fun onPollUpdates(newPoll: Boolean, polls: List<DytePoll>, updatedPoll: DytePoll?) =
                show("onPollUpdates new=$newPoll $updatedPoll, ${polls.size} in all")
            // Only display names are printed, separately for the joined and the waitlisted lists.
            override fun onParticipantsUpdated(participants: DyteRoomParticiapants) = show(
                "onParticipantsUpdated joined=${participants.joinedParticipants.map { it.displayName }} " +
                    "waitlisted=${participants.waitlistedParticipants.map { it.displayName }}"
            )
            override fun onParticipantJoin(participant: DyteParticipant) = show("onParticipantJoin ${participant.displayName}")
            override fun onParticipantLeave(participant: DyteParticipant) = show("onParticipantLeave ${participant.displayName}")
            override fun onParticipantUpdated(participant: DyteParticipant) = show(
                "onParticipantUpdated ${participant.displayName} audio=${participant.audioTrack} video=${participant.videoTrack}"
            )
            override fun onPermissionDenied() = show("onPermissionDenied")
            override fun onPermissionDeniedAlways() = show("onPermissionDeniedAlways")
        })
        client.setSelfEventsListener(object : DyteSelfEventsListener {
            override fun onAudioUpdate(audioEnabled: Boolean) = show("onAudioUpdate $audioEnabled")
            override fun onVideoUpdate(videoEnabled: Boolean) = show("onVideoUpdate $videoEnabled")
        })
        client.setParticipantEventsListener(object : DyteParticipantEventsListener {
            override fun audioUpdate(audioEnabled: Boolean, participant: DyteParticipant) =
                show("audioUpdate $audioEnabled ${participant.displayName}")
            override fun videoUpdate(videoEnabled: Boolean, participant: DyteParticipant) =
                show("videoUpdate $videoEnabled ${participant.displayName}")
        })
        // Unset properties fall back to the defaults given here, so the activity starts without
        // any setting.
        val meetingInfo = MeetingInfo(
            roomName = System.getProperty("example.room", "demo-room"),
            authToken = System.getProperty("example.token", "token-ada"),
        )
        // supportFragmentManager exists on FragmentActivity but not on a plain Activity, so this
        // call needs that base class.
        client.start(AndroidMeetingInfo(meetingInfo, application, lifecycle, supportFragmentManager))
    }

    override fun onDestroy() {
        // leaveCall runs only once a join has completed; after a failed or pending join the client
        // is not told to leave.
        if (joined) client.leaveCall()
        super.onDestroy()
    }
}

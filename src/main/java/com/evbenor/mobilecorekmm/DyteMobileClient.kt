/*
 * Joins a meeting by logging Bluetooth state, making three preparatory API calls whose failures
 * are swallowed, loading the session details and then handing the room link and the registered
 * listeners to a MeetingManager from DependencyProvider. Join outcomes and permission events go
 * back out through the meeting-room listener. All three listener setters must be called before
 * start, because start passes each listener through requireNotNull. leaveCall, voteForPoll and
 * self use meetingManager, which is assigned only once start has loaded the session details;
 * called earlier, they throw UninitializedPropertyAccessException.
 */
package com.evbenor.mobilecorekmm

import com.evbenor.mobilecorekmm.Utils.printLog
import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.meeting.MeetingJoiningCallback
import com.evbenor.mobilecorekmm.meeting.MeetingManager
import com.evbenor.mobilecorekmm.models.DyteParticipant
import com.evbenor.mobilecorekmm.models.MeetingInfo
import com.evbenor.mobilecorekmm.network.FeaturesApiService
import com.evbenor.mobilecorekmm.network.MeetingSessionApiService
import com.evbenor.mobilecorekmm.network.UserDetailsApiService
import com.evbenor.mobilecorekmm.network.UserPresetApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
@DelicateCoroutinesApi
open class DyteMobileClient: DyteClient {

    private lateinit var meetingManager: MeetingManager
    /**
     * Null until its setter runs; the null-safe calls below then skip notifications silently.
     */
    private var meetingRoomEventsListener: DyteMeetingRoomEventsListener? = null
    private var selfEventsListener: DyteSelfEventsListener? = null
    private var participantEventsListener: DyteParticipantEventsListener? = null

    override suspend fun start(meetingInfo: MeetingInfo, coroutineScope: CoroutineScope) {

        "start for ${meetingInfo.roomName}".printLog()
        // Fired before any network work, so the listener hears of the attempt even if every later
        // step fails.
        meetingRoomEventsListener?.onMeetingRoomJoinStarted()

        // The Bluetooth check is only logged; any exception from the platform utilities is printed
        // and the join goes on.
        try {
            "isBTConnected ${DependencyProvider.platformUtils.isBluetoothDeviceConnected()}".printLog()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Failures in these preparatory calls are ignored; joining continues regardless
        try {
            // The return values of these three calls are not kept here.
            FeaturesApiService().getFeatures()
        } catch(e: Exception) {

        }

        try {
            UserDetailsApiService().getUserDetails(meetingInfo.authToken)
        } catch(e: Exception) {

        }

        try {
            UserPresetApiService().loadUserPreset(roomName = meetingInfo.roomName, authToken = meetingInfo.authToken)
        } catch(e: Exception) {

        }

        try {

            // A null roomNodeLink in the response makes requireNotNull below throw
            // IllegalArgumentException, which the catch turns into onMeetingRoomJoinFailed.
            val meeting = MeetingSessionApiService().getMeetingSessionDetails(roomName = meetingInfo.roomName, authToken = meetingInfo.authToken)

            meetingManager = DependencyProvider.meetingManager

            // Any listener not yet set throws IllegalArgumentException before startMeeting runs,
            // which also ends in the catch below.
            meetingManager.startMeeting(
                meetingInfo = meetingInfo,
                roomNodeLink = requireNotNull(meeting.data.session.roomNodeLink),
                selfEventsListener = requireNotNull(selfEventsListener),
                meetingRoomEventsListener = requireNotNull(meetingRoomEventsListener),
                participantEventsListener = requireNotNull(participantEventsListener),
                meetingJoiningCallback = object : MeetingJoiningCallback {
                    override fun onMeetingJoiningRequestStarted() {}

                    override fun onMeetingJoiningSuccessful() {
                        meetingRoomEventsListener?.onMeetingRoomJoined()
                    }

                    // Failures reported asynchronously by the manager reach the same
                    // onMeetingRoomJoinFailed as exceptions thrown in start.
                    override fun onMeetingJoiningFailed(e: Exception) {
                        e.printStackTrace()
                        meetingRoomEventsListener?.onMeetingRoomJoinFailed(e)
                    }
                }
            )

        } catch (e: Exception) {
            // This catches failures from the session fetch, the null checks or startMeeting
            // itself; if the meeting-room listener was never set, the failure is only logged.
            e.printStackTrace()
            e.message?.let { it.printLog() }
            meetingRoomEventsListener?.onMeetingRoomJoinFailed(e)
        }

    }

    /**
     * This throws if start never got as far as assigning meetingManager.
     */
    override fun leaveCall() {
        meetingManager.leaveCall()
    }

    override fun setMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener) {
        this.meetingRoomEventsListener = meetingRoomEventsListener
    }

    override fun setSelfEventsListener(selfEventsListener: DyteSelfEventsListener) {
        this.selfEventsListener = selfEventsListener
    }

    override fun setParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener) {
        this.participantEventsListener = participantEventsListener
    }

    /**
     * With no meeting-room listener set, the denial is only logged.
     */
    override fun onPermissionDenied() {
        "onPermissionDenied".printLog()
        this.meetingRoomEventsListener?.onPermissionDenied()
    }

    override fun onPermissionDeniedAlways() {
        "onPermissionDeniedAlways".printLog()
        this.meetingRoomEventsListener?.onPermissionDeniedAlways()
    }

    override fun voteForPoll(pollId: String, index: Int) {
        "voteForPoll".printLog()
        meetingManager.voteForPoll(pollId = pollId, index = index)
    }

    /**
     * This reads the manager's participant on each access rather than caching it.
     */
    override val self: DyteParticipant get() {
        return meetingManager.selfParticipant
    }

    /**
     * These audio-route hooks only log; nothing is forwarded to listeners or the manager.
     */
    fun onBluetoothDeviceConnected(name: String) {
        "onBluetoothDeviceConnected $name".printLog()
    }
    fun onBluetoothDeviceDisconnected() {
        "onBluetoothDeviceDisconnected".printLog()
    }
    fun onWiredHeadsetConnected(isConnected: Boolean) {
        "onWiredHeadsetConnected $isConnected".printLog()
    }
}

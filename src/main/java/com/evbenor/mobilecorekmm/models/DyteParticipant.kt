/*
 * Models one meeting participant and turns its media and chat actions into two steps: a change to
 * the local media client through mediaSoupClientHandler, and an outbound event through
 * socketConnectionManager. Enabling video also pulls producer data from nativeEventBridge and
 * forwards it to the socket as JSON. Device listing and selection go through the shared
 * DependencyProvider platform utilities rather than the injected handlers. The three handler
 * properties are lateinit, so they must be set before any media or chat call.
 */
package com.evbenor.mobilecorekmm.models

import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.mediasoup.MediaSoupClientHandler
import com.evbenor.mobilecorekmm.meeting.MeetingSocketConnectionManager
import com.evbenor.mobilecorekmm.meeting.NativeEventBridge
import com.evbenor.mobilecorekmm.meeting.events.OutboundMeetingEventType
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.OutboundMeetingEvents
import com.evbenor.mobilecorekmm.network.BaseApiService
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Track, flag and device fields are typed Any so each platform can store its own objects here.
 */
@DelicateCoroutinesApi
@ExperimentalSerializationApi
data class DyteParticipant(
    val id: String,
    val userId: String,
    val displayName: String,
    val picture: String?,
    val isHost: Boolean,
    val clientSpecificId: String,
    val flags: Any, // Platform Specific
    val device: Any, // Platform Specific
    var videoTrack: Any, // Platform Specific
    var audioTrack: Any, // Platform Specific
    val screenShareTrack: Any, // Platform Specific

    var audioEnabled: Boolean,
    var videoEnabled: Boolean,
) {
    /**
     * Reading any of these three before it is assigned throws
     * UninitializedPropertyAccessException, so the audio, video, camera and chat methods depend on
     * setup done elsewhere.
     */
    lateinit var mediaSoupClientHandler : MediaSoupClientHandler
    lateinit var socketConnectionManager : MeetingSocketConnectionManager
    lateinit var nativeEventBridge: NativeEventBridge

    fun setName(name: String) {
    }

    fun setupTracks() {
    }

    fun enableAudio() {
        // The local unmute happens first, and then the server gets an UN_MUTE_SELF_AUDIO event
        // with no payload.
        mediaSoupClientHandler.unmuteSelfAudio()
        socketConnectionManager.sendEvent(OutboundMeetingEvents.SEND_MESSAGE, OutboundMeetingEventType.UN_MUTE_SELF_AUDIO, null)
    }

    fun disableAudio() {
        mediaSoupClientHandler.muteSelfAudio()
        socketConnectionManager.sendEvent(OutboundMeetingEvents.SEND_MESSAGE, OutboundMeetingEventType.MUTE_SELF_AUDIO, null)
    }

    fun enableVideo() {
        // The PRODUCE payload carries transportId and kind as primitives, while rtpParameters and
        // appData arrive as JSON text and are parsed into nested elements. A null in either throws
        // NullPointerException, and malformed text throws a serialization exception, before
        // anything is sent.
        val body = mutableMapOf<String, JsonElement>()
        val produceData = nativeEventBridge.getProduceData()
        body["transportId"] = JsonPrimitive(produceData.transportId)
        body["rtpParameters"] = BaseApiService.json.parseToJsonElement(produceData.rtpParameters!!)
        body["kind"] = JsonPrimitive(produceData.kind)
        body["appData"] = BaseApiService.json.parseToJsonElement(produceData.appData!!)
        socketConnectionManager.sendEvent(OutboundMeetingEvents.SEND_MESSAGE, OutboundMeetingEventType.PRODUCE, JsonObject(body))
        // Local video is unmuted only after the PRODUCE event has been handed to the socket
        // manager.
        mediaSoupClientHandler.unmuteSelfVideo()
    }

    fun disableVideo() {
        val body = mutableMapOf<String, JsonElement>()
        // The producer id is read while video is still active and sent as {"producerId": id} with
        // MUTE_VIDEO before the local mute.
        val producerId = mediaSoupClientHandler.getVideoProducerId()
        body["producerId"] = JsonPrimitive(producerId)
        socketConnectionManager.sendEvent(OutboundMeetingEvents.SEND_MESSAGE, OutboundMeetingEventType.MUTE_VIDEO, JsonObject(body))
        mediaSoupClientHandler.muteSelfVideo()
    }

    fun enableScreenShare() {
    }
    fun disableScreenShare() {
    }

    fun sendMessage(message: DyteChatMessage) {
        // Routes by message subtype: text messages pass only their string to sendChatMessage,
        // while file and image messages go to the private helpers.
        if (message is DyteChatMessage.DyteTextMessage) {
            sendChatMessage(message.message)
        } else if (message is DyteChatMessage.FileMessage) {
            sendChatFileMessage(message)
        } else if (message is DyteChatMessage.ImageMessage) {
            sendChatImageMessage(message)
        } else if (message is DyteChatMessage.PollMessage) {
            // TODO
            throw NotImplementedError()
        }
    }

    fun createPoll() {
        // TODO
    }

    fun voteOnPoll() {
        // TODO
    }

    // audio
    fun getAudioDevices(): List<DyteAudioDevice> {
        // Device listing and setDevice both rely on DependencyProvider.platformUtils, not on the
        // media handler.
        return DependencyProvider.platformUtils.getAudioDevices()
    }
    fun getVideoDevices() {
        // TODO
    }
    fun getSpeakerDevices() {
        // TODO
    }
    fun getDeviceByDeviceId() {
        // TODO
    }
    fun getAllDevices() {
        // TODO
    }

    fun setDevice(dyteAndroidDevice: DyteAudioDevice) {
        DependencyProvider.platformUtils.setDevice(dyteAndroidDevice)
    }
    fun switchCamera() {
        mediaSoupClientHandler.switchCamera()
    }

    fun sendChatMessage(message : String) {
        val body = mutableMapOf<String, JsonElement>()

        // The payload puts the participant's id under the userId key, adds the display name, sets
        // type 0, and stamps it with the platform's current time.
        body["message"] = JsonPrimitive(message)
        body["userId"] = JsonPrimitive(id)
        body["displayName"] = JsonPrimitive(displayName)
        body["type"] = JsonPrimitive(0)
        body["time"] = JsonPrimitive(DependencyProvider.platformUtils.getCurrentTime())

        socketConnectionManager.sendEvent(OutboundMeetingEvents.SEND_MESSAGE, OutboundMeetingEventType.SEND_CHAT_MESSAGE, JsonObject(body))
    }

    private fun sendChatFileMessage(message : DyteChatMessage.FileMessage) {
        // TODO
    }

    private fun sendChatImageMessage(message : DyteChatMessage.ImageMessage) {
        // TODO
    }
}

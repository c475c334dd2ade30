/*
 * Drives the client side of joining a meeting, one request at a time. createRoomAndJoin fetches
 * ICE servers over HTTP and opens the meeting socket. It then asks in turn for room state and
 * router RTP capabilities, creates a receive and a send WebRTC transport, and joins. Each step
 * stores its server reply in a lateinit field that a later step reads, so the order matters:
 * joinRoom reads both the room state and the router capabilities. mediaSoupClientHandler must be
 * assigned from outside before createRoomAndJoin runs, because capabilities and transports are
 * handed to it.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.mediasoup.MediaSoupClientHandler
import com.evbenor.mobilecorekmm.meeting.events.OutboundMeetingEventType
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.OutboundMeetingEvents
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.ServerMeetingEventResponseModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.Device
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.CreateWebRTCTransportPayloadRequestModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.JoinRoomPayloadRequestModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.RouterCapabilitiesModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.WebRtcCreateTransportModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.WebSocketJoinRoomModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.WebSocketRoomStateModel
import com.evbenor.mobilecorekmm.models.MeetingInfo
import com.evbenor.mobilecorekmm.network.BaseApiService
import com.evbenor.mobilecorekmm.network.IceServersApiService
import com.evbenor.mobilecorekmm.network.models.IceServerData
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

@ExperimentalSerializationApi
@DelicateCoroutinesApi
internal class MeetingInitiator(private val meetingJoiningCallback: MeetingJoiningCallback?) {

    /**
     * Assigned only in getRoomState, and every request goes through it, so calling any send helper
     * before getRoomState throws UninitializedPropertyAccessException.
     */
    private lateinit var meetingSocketConnection: MeetingSocketConnectionManager
    /**
     * These three replies are set only when the server answers with a non-null response; otherwise
     * they stay uninitialized, and a later read throws.
     */
    private lateinit var roomStateResponse: WebSocketRoomStateModel
    private lateinit var routerCapabilitiesResponse: RouterCapabilitiesModel
    private lateinit var joinRoomResponse: WebSocketJoinRoomModel

    /**
     * Public and lateinit, so the owner sets it; getRouterCapabilities and createWebRtcTransport
     * fail if it is unset.
     */
    lateinit var mediaSoupClientHandler: MediaSoupClientHandler
    private val jsonParser = BaseApiService.json

    /**
     * Filled with addAll on each createRoomAndJoin and never cleared, so a repeated call appends
     * the same servers again.
     */
    private val iceServers: ArrayList<IceServerData> = arrayListOf()

    /**
     * Returns the join reply, or null when any step throws; the failure goes to the callback
     * instead of propagating. A null join reply also becomes null here, because reading the unset
     * joinRoomResponse throws inside the try.
     */
    suspend fun createRoomAndJoin(meetingInfo: MeetingInfo, roomNodeLink: String, peerId: String): WebSocketJoinRoomModel? {
        return try {
            meetingJoiningCallback?.onMeetingJoiningRequestStarted()
            // Fetched first because both transports are created with this list.
            iceServers.addAll(getIceServers(meetingInfo, peerId))

            getRoomState(meetingInfo, roomNodeLink)
            getRouterCapabilities()

            createWebRtcTransport()

            joinRoom()

            // Success is reported before the chat and poll requests, which are sent without
            // waiting for replies.
            meetingJoiningCallback?.onMeetingJoiningSuccessful()

            getChatMessages()
            getPolls()
            joinRoomResponse
        }catch (e: Exception) {
            e.printStackTrace()
            meetingJoiningCallback?.onMeetingJoiningFailed(e)
            null
        }
    }

    /**
     * Reuses the room state and capabilities stored by an earlier createRoomAndJoin; unlike that
     * method, it has no try, so exceptions reach the caller.
     */
    suspend fun joinRoomInvitationAccepted(): WebSocketJoinRoomModel {
        joinRoom()
        return joinRoomResponse
    }

    private suspend fun getRoomState(meetingInfo: MeetingInfo, roomNodeLink: String) {
        meetingSocketConnection = DependencyProvider.meetingManager.createMeetingSocketConnection(meetingInfo, roomNodeLink)
        meetingSocketConnection.startConnection()

        val roomState = sendEventSync(
            OutboundMeetingEventType.GET_ROOM_STATE, null
        )
        roomState?.let {
            // Unchecked cast: a payload of another type throws ClassCastException, which
            // createRoomAndJoin catches.
            roomStateResponse = it.payload as WebSocketRoomStateModel
        }
    }

    private suspend fun getRouterCapabilities() {
        val routerCapabilitiesResponse = sendEventSync(
            OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES, null
        )
        routerCapabilitiesResponse?.let {
            this.routerCapabilitiesResponse = it.payload as RouterCapabilitiesModel
            // The handler takes the capabilities as a JSON string, so the parsed model is
            // re-encoded.
            mediaSoupClientHandler.loadRouterRtpCapabilities(jsonParser.encodeToString(this.routerCapabilitiesResponse))
        }
    }

    private suspend fun createWebRtcTransport() {
        // The first request asks for a consuming-only transport (consuming true, producing false,
        // isMobile true). The second request flips these flags for sending.
        val createWebRTCTransportPayloadRequestModel = CreateWebRTCTransportPayloadRequestModel(consuming = true, producing = false, isMobile = true)
        val consumerResp = sendEventSync(
            OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
            jsonParser.encodeToJsonElement(createWebRTCTransportPayloadRequestModel)
        )
        // A null reply throws NullPointerException here, which the caller's catch turns into a
        // failed join.
        val payload = (consumerResp!!.payload as WebRtcCreateTransportModel)
        // A missing id returns quietly: no transport is created or connected, and
        // createRoomAndJoin still goes on to joinRoom.
        val id = payload.id ?: return
        val iceParameters = jsonParser.encodeToString(payload.iceParameters)
        val iceCandidates = jsonParser.encodeToString(payload.iceCandidates)
        val dtlsParameters = jsonParser.encodeToString(payload.dtlsParameters)
        mediaSoupClientHandler.createWebRtcTransportRecv(
            id, iceParameters, iceCandidates, dtlsParameters, iceServers
        )

        val element = jsonParser.encodeToJsonElement(
            CreateWebRTCTransportPayloadRequestModel(
                consuming = false,
                producing = true,
                isMobile = false
            )
        )
        val prodResp =
            sendEventSync(OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT, element)
        val payloadProd = (prodResp!!.payload as WebRtcCreateTransportModel)
        // If only this id is missing, the receive transport exists but is never connected.
        val prodId = payloadProd.id ?: return
        val iceParametersProd = jsonParser.encodeToString(payloadProd.iceParameters)
        val iceCandidatesProd = jsonParser.encodeToString(payloadProd.iceCandidates)
        val dtlsParametersProd = jsonParser.encodeToString(payloadProd.dtlsParameters)
        mediaSoupClientHandler.createWebRtcTransportProd(
            prodId, iceParametersProd, iceCandidatesProd, dtlsParametersProd, iceServers
        )

        // Both transports are connected only after both exist. The receive transport connects with
        // producing = false and the send transport with producing = true.
        mediaSoupClientHandler.connectTransport(id, producing = false) { }
        mediaSoupClientHandler.connectTransport(prodId, producing = true) { }
    }

    private suspend fun joinRoom() {
        val joinRoomPayload = JoinRoomPayloadRequestModel()
        joinRoomPayload.device = Device(true)
        val roomState = roomStateResponse.roomState
        // Stays null when the room state has no roomState.
        joinRoomPayload.displayName = roomState?.displayTitle
        // Sends back the capabilities fetched by getRouterCapabilities, so that step must have
        // succeeded first.
        joinRoomPayload.rtpCapabilities = routerCapabilitiesResponse
        val payload = jsonParser.encodeToJsonElement(joinRoomPayload)
        val joinRoomResponse = sendEventSync(
            OutboundMeetingEventType.JOIN_ROOM, payload
        )
        joinRoomResponse?.let {
            this.joinRoomResponse = it.payload as WebSocketJoinRoomModel
        }
    }

    private fun getChatMessages() {
        sendEvent(OutboundMeetingEventType.GET_CHAT_MESSAGES, null)
    }

    private fun getPolls() {
        sendEvent(OutboundMeetingEventType.GET_POLLS, null)
    }

    /**
     * Builds a new API service on each call; the request is authorised by the meeting's auth token
     * and tied to this peer.
     */
    private suspend fun getIceServers(meetingInfo: MeetingInfo, peerId: String): List<IceServerData> {
        val iceServerApi = IceServersApiService()
        return iceServerApi.getIceServers(meetingInfo.authToken, peerId).iceServers
    }

    /**
     * Wraps every request in the SEND_MESSAGE envelope and returns the server's reply, or null; a
     * null payload is passed through unchanged.
     */
    private suspend fun sendEventSync(
        eventType: OutboundMeetingEventType,
        payload: JsonElement?
    ): ServerMeetingEventResponseModel? {
        return meetingSocketConnection.sendEventSync(
            OutboundMeetingEvents.SEND_MESSAGE,
            eventType,
            payload
        )
    }

    /**
     * Fire-and-forget counterpart of sendEventSync; no reply is returned.
     */
    private fun sendEvent(
        eventType: OutboundMeetingEventType,
        payload: JsonElement?
    ) {
        meetingSocketConnection.sendEvent(
            OutboundMeetingEvents.SEND_MESSAGE,
            eventType,
            payload
        )
    }
}

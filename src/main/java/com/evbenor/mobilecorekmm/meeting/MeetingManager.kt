/*
 * Coordinates joining a meeting room and the session after it. startMeeting stores the three
 * listeners, asks a MeetingInitiator to create and join the room, and passes the room response to
 * a MeetingHandler. That handler and the socket manager are built in
 * createMeetingSocketConnection, which needs the listeners already stored, so it must run after
 * startMeeting assigns them. One peer id per instance is shared by the initiator, the handler and
 * the socket URL. Join approval, rejection and the local user's arrival come back through the
 * MeetingRoomEvents callbacks.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.DyteMeetingRoomEventsListener
import com.evbenor.mobilecorekmm.DyteParticipantEventsListener
import com.evbenor.mobilecorekmm.DyteSelfEventsListener
import com.evbenor.mobilecorekmm.Utils
import com.evbenor.mobilecorekmm.common.UrlBuilder
import com.evbenor.mobilecorekmm.common.UrlConstants
import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.mediasoup.MediaSoupClientHandler
import com.evbenor.mobilecorekmm.meeting.events.OutboundMeetingEventType
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.OutboundMeetingEvents
import com.evbenor.mobilecorekmm.models.DyteParticipant
import com.evbenor.mobilecorekmm.models.MeetingInfo
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@ExperimentalSerializationApi
@DelicateCoroutinesApi
open class MeetingManager : MeetingRoomEvents {

    private var meetingInitiator: MeetingInitiator? = null
    var socketConnectionManager: MeetingSocketConnectionManager? = null
        private set
    private var meetingHandler: MeetingHandler? = null
    private val mediaSoupClientHandler: MediaSoupClientHandler
    private var selfEventsListener: DyteSelfEventsListener? = null
    private var roomEventsListener: DyteMeetingRoomEventsListener? = null
    private var participantEventsListener: DyteParticipantEventsListener? = null

    val nativeEventBridge: NativeEventBridge = NativeEventBridgeImpl()

    /**
     * Generated once per instance, so the join call, the handler and the socket URL built by this
     * manager all use the same peer id.
     */
    private val currentUserPeerId: String = DependencyProvider.platformUtils.uuid
    private lateinit var currentUser: DyteParticipant
    /**
     * Reading this before onCurrentUserJoined has run throws UninitializedPropertyAccessException,
     * since currentUser is lateinit.
     */
    val selfParticipant: DyteParticipant
        get() = currentUser

    init {
        mediaSoupClientHandler = DependencyProvider.mediaSoupClientHandler
    }

    private fun init() {
        mediaSoupClientHandler.init()
    }

    suspend fun startMeeting(
        meetingInfo: MeetingInfo,
        roomNodeLink: String,
        selfEventsListener: DyteSelfEventsListener,
        meetingRoomEventsListener: DyteMeetingRoomEventsListener,
        participantEventsListener: DyteParticipantEventsListener,
        meetingJoiningCallback: MeetingJoiningCallback? = null,
    ) = withContext(Dispatchers.Main) {
        init()
        meetingInitiator = MeetingInitiator(meetingJoiningCallback)
        meetingInitiator?.mediaSoupClientHandler = mediaSoupClientHandler

        this@MeetingManager.selfEventsListener = selfEventsListener
        this@MeetingManager.roomEventsListener = meetingRoomEventsListener
        this@MeetingManager.participantEventsListener = participantEventsListener

        // A null from the initiator ends the start with a null result, and nothing reaches the
        // handler.
        val room = meetingInitiator?.createRoomAndJoin(
            meetingInfo, roomNodeLink, currentUserPeerId,
        ) ?: return@withContext null

        // meetingHandler is set only by createMeetingSocketConnection; if that has not run, the
        // room response is dropped and null is returned.
        val handler = meetingHandler ?: return@withContext null
        handler.handleRoomResponse(room)
    }

    fun createMeetingSocketConnection(
        meetingInfo: MeetingInfo,
        roomNodeLink: String,
    ): MeetingSocketConnectionManager {
        // requireNotNull throws IllegalArgumentException if startMeeting has not yet stored the
        // listeners; calling this again replaces both the handler and the socket manager.
        meetingHandler = MeetingHandler(
            mediaSoupClientHandler,
            requireNotNull(selfEventsListener),
            requireNotNull(roomEventsListener),
            requireNotNull(participantEventsListener),
            currentUserPeerId,
            this,
        )
        // Each query pair built from the peer id and meeting info is appended to roomNodeLink to
        // form the socket URL.
        val urlLinkQueryParams =
            UrlConstants.getRoomSocketLinkQueryParams(currentUserPeerId, meetingInfo)
        val uriBuilder = UrlBuilder(roomNodeLink)
        urlLinkQueryParams.forEach { (key, value) -> uriBuilder.appendQueryParameter(key, value) }
        val generatedRoomLink = uriBuilder.build()
        socketConnectionManager = MeetingSocketConnectionManager(
            generatedRoomLink,
            null,
        ).apply {
            // Socket responses are parsed and routed to the handler created above, so incoming
            // events reach the same listeners.
            meetingConnectionResponseCallback =
                MeetingEventResponseHandler(
                    MeetingEventResponseParser(),
                    requireNotNull(meetingHandler),
                )
        }

        // Non-null here because it was assigned just above.
        return socketConnectionManager!!
    }

    fun voteForPoll(pollId: String, index: Int) {
        val data = buildMap {
            put("pollId", JsonPrimitive(pollId))
            put("index", JsonPrimitive(index))
        }
        // Before any socket connection exists, the safe call drops the vote without sending
        // anything.
        socketConnectionManager?.sendEvent(
            OutboundMeetingEvents.SEND_MESSAGE,
            OutboundMeetingEventType.VOTE_POLL,
            JsonObject(data),
        )
    }

    /**
     * The socket close is skipped when no connection was created, but the media client is told to
     * leave regardless.
     */
    fun leaveCall() {
        socketConnectionManager?.closeSocket()
        mediaSoupClientHandler.leaveCall()
    }

    override fun onMeetingJoiningRequestRejected() {
        Utils.printLog("onMeetingJoiningRequestRejected")
        mediaSoupClientHandler.leaveCall()
        // Media is torn down first, then the failure goes to the room listener; requireNotNull
        // throws if startMeeting never stored one.
        requireNotNull(roomEventsListener).onMeetingRoomJoinFailed(IllegalArgumentException("Invitation not accepted"))
    }

    override fun onMeetingJoiningRequestAccepted() {
        Utils.printLog("onMeetingJoiningRequestAccepted")
        // The callback is not suspending, so the join runs as a GlobalScope job not tied to this
        // manager; a missing initiator or handler means the accepted join is ignored.
        GlobalScope.launch(Dispatchers.Main) {
            val initiator = meetingInitiator ?: return@launch
            val responseModel = initiator.joinRoomInvitationAccepted()
            meetingHandler?.handleRoomResponse(responseModel)
        }
    }

    override fun onCurrentUserJoined(dyteParticipant: DyteParticipant) {
        // Wires the joined participant to this manager's media handler, socket and event bridge;
        // requireNotNull throws if no socket manager exists yet.
        currentUser = dyteParticipant
        currentUser.mediaSoupClientHandler = mediaSoupClientHandler
        currentUser.socketConnectionManager = requireNotNull(socketConnectionManager)
        currentUser.nativeEventBridge = nativeEventBridge
    }
}

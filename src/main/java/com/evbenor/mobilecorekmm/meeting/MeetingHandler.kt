/*
 * Turns inbound meeting socket events into in-memory meeting state and listener notifications.
 * handleEvent casts each payload to the model its event type implies and sends it to one private
 * handler. Participant, chat and poll handlers edit this class's lists and then notify the room,
 * participant or self listeners. Media events go through MediaSoupClientHandler, and onDone is
 * handed on only for new consumers and transport connects. handleJoinRoom needs the current user
 * already in joinedParticipants, which is why handleRoomResponse adds peers before calling it.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.DyteMeetingRoomEventsListener
import com.evbenor.mobilecorekmm.DyteParticipantEventsListener
import com.evbenor.mobilecorekmm.DyteSelfEventsListener
import com.evbenor.mobilecorekmm.Utils
import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.mediasoup.MediaSoupClientHandler
import com.evbenor.mobilecorekmm.meeting.events.InboundMeetingEventType
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.ConsumerAppData
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.ConsumerRtpParameters
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.MeetingPeerUser
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketChatMessage
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketChatMessagesModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketConnectTransportModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketConsumerModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketPeerLeftModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketPeerMuteModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketPoll
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketPollModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketPollsModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketProducerClosedModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketProducerConnectModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.WebSocketJoinRoomModel
import com.evbenor.mobilecorekmm.models.DyteChatMessage
import com.evbenor.mobilecorekmm.models.DyteParticipant
import com.evbenor.mobilecorekmm.models.DytePoll
import com.evbenor.mobilecorekmm.models.DytePollOption
import com.evbenor.mobilecorekmm.models.DytePollVote
import com.evbenor.mobilecorekmm.models.DyteRoomParticiapants
import com.evbenor.mobilecorekmm.network.BaseApiService
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.serializer

@ExperimentalSerializationApi
@DelicateCoroutinesApi
class MeetingHandler(
    private val mediaSoupClientHandler: MediaSoupClientHandler,
    private val selfEventsListener: DyteSelfEventsListener,
    private val meetingRoomEventsListener: DyteMeetingRoomEventsListener,
    private val participantEventsListener: DyteParticipantEventsListener,
    private val currentUserPeerId: String,
    private val meetingRoomEvents: MeetingRoomEvents
) : MeetingEventCallbackHandler {

    /**
     * Used only in handleNewConsumer, to turn the parsed rtpParameters and appData back into JSON
     * strings for MediaSoupClientHandler.
     */
    private val jsonParser = BaseApiService.json

    /**
     * Peers are added by handlePeerJoined and handleRoomResponse and removed only by
     * handlePeerLeft; mute, consumer and join-room handlers look peers up here by id.
     */
    private val joinedParticipants = ArrayList<DyteParticipant>()
    /**
     * Filled by handleWaitlistPeerAdded and handleRoomResponse and emptied entry by entry only in
     * handleWaitlistPeerClosed; accept and reject events leave it unchanged.
     */
    private val waitlistedParticipants = ArrayList<DyteParticipant>()
    private val activeParticipants = ArrayList<DyteParticipant>()
    private val pinnedParticipants = ArrayList<DyteParticipant>()

    /**
     * Built once from the four lists above, and every onParticipantsUpdated call in this class
     * passes this same object.
     */
    private val participants =
        DyteRoomParticiapants(waitlistedParticipants, joinedParticipants, activeParticipants, pinnedParticipants)

    /**
     * handleChatMessage appends one message, while handleChatMessages clears the list and refills
     * it.
     */
    private val messages = ArrayList<DyteChatMessage>()
    /**
     * Polls are matched by id in handleSocketPoll; an update keeps the poll at its old position.
     */
    private val polls = ArrayList<DytePoll>()

    /**
     * Each cast is unchecked against the type, so a payload that does not match its event type
     * throws ClassCastException. No branch calls onDone itself; only the new-consumer and
     * connect-transport branches pass it on, and event types not listed fall to else and are
     * ignored.
     */
    override fun handleEvent(
        inboundMeetingEventType: InboundMeetingEventType,
        payloadModel: BasePayloadModel,
        onDone: () -> Unit
    ) {
        when (inboundMeetingEventType) {

            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED -> {
                handlePeerJoined(payloadModel as MeetingPeerUser)
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT -> {
                handlePeerLeft(payloadModel as WebSocketPeerLeftModel)
            }

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ADDED -> {
                handleWaitlistPeerAdded(payloadModel as WebSocketWaitlistPeerAdded)
            }

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ACCEPTED -> {
                handleWaitlistPeerAccepted(payloadModel as WebSocketWaitlistPeerAccepted)
            }

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_REJECTED -> {
                handleWaitlistPeerRejected(payloadModel as WebSocketWaitlistPeerRejected)
            }

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_CLOSED -> {
                handleWaitlistPeerClosed(payloadModel as WebSocketWaitlistPeerClosed)
            }

            InboundMeetingEventType.WEB_SOCKET_SELECTED_PEERS -> {
                handleSelectedPeers(payloadModel as WebSocketSelectedPeersModel)
            }

            InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER -> {
                handleNewConsumer(payloadModel as WebSocketConsumerModel, onDone)
            }

            InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER -> {
                handleResumeConsumer(payloadModel as WebSocketConsumerResumedModel)
            }

            InboundMeetingEventType.WEB_SOCKET_CLOSE_CONSUMER -> {
                handleCloseConsumer(payloadModel as WebSocketConsumerClosedModel)
            }

            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CONNECT -> {
                handleProducerConnect(payloadModel as WebSocketProducerConnectModel)
            }

            InboundMeetingEventType.WEB_SOCKET_CONNECT_TRANSPORT -> {
                handleConnectTransport(payloadModel as WebSocketConnectTransportModel, onDone)
            }

            // The join-room payload is not read; the current user's tracks come from
            // MediaSoupClientHandler.
            InboundMeetingEventType.WEB_SOCKET_JOIN_ROOM -> {
                handleJoinRoom()
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_MUTED -> {
                handlePeerMuted(payloadModel as WebSocketPeerMuteModel)
            }

            InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED -> {
                handlePeerUnMuted(payloadModel as WebSocketPeerMuteModel)
            }

            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED -> {
                handleProducerClosed(payloadModel as WebSocketProducerClosedModel)
            }

            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE -> {
                handleChatMessage(payloadModel as WebSocketChatMessage)
            }

            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES -> {
                handleChatMessages(payloadModel as WebSocketChatMessagesModel)
            }

            InboundMeetingEventType.WEB_SOCKET_ON_POLLS -> {
                handlePolls(payloadModel as WebSocketPollsModel)
            }

            InboundMeetingEventType.WEB_SOCKET_ON_POLL -> {
                handlePoll(payloadModel as WebSocketPollModel)
            }

            else -> Unit
        }
    }

    private fun handleWaitlistPeerClosed(webSocketWaitlistPeerClosed: WebSocketWaitlistPeerClosed) {
        Utils.printLog("handleWaitlistPeerClosed")
        // When no waitlisted entry has the payload's id, nothing changes and no listener fires.
        val currentParticipant = waitlistedParticipants.firstOrNull {
            it.id == webSocketWaitlistPeerClosed.id
        }
        currentParticipant?.let {
            waitlistedParticipants.remove(it)
            meetingRoomEventsListener.onParticipantsUpdated(participants)
        }
    }

    /**
     * Only the meeting-level rejection callback fires; the payload is not read and no list
     * changes.
     */
    private fun handleWaitlistPeerRejected(webSocketWaitlistPeerRejected: WebSocketWaitlistPeerRejected) {
        Utils.printLog("handleWaitlistPeerRejected")
        meetingRoomEvents.onMeetingJoiningRequestRejected()
    }

    /**
     * Participants are re-announced although no list changes here, and the accepted peer is not
     * moved out of waitlistedParticipants.
     */
    private fun handleWaitlistPeerAccepted(webSocketWaitlistPeerAccepted: WebSocketWaitlistPeerAccepted) {
        Utils.printLog("handleWaitlistPeerAccepted")
        meetingRoomEvents.onMeetingJoiningRequestAccepted()
        meetingRoomEventsListener.onParticipantsUpdated(participants)
    }

    /**
     * Only id and name come from the payload; the other fields get empty strings, null or false.
     * No duplicate check is made, so two added events with one id give two entries, and a closed
     * event then removes only the first.
     */
    private fun handleWaitlistPeerAdded(webSocketWaitlistPeerAdded: WebSocketWaitlistPeerAdded) {
        Utils.printLog("handleWaitlistPeerAdded")
        waitlistedParticipants.add(
            DyteParticipant(
                id = webSocketWaitlistPeerAdded.id,
                userId = "",
                displayName = webSocketWaitlistPeerAdded.name,
                picture = null,
                isHost = false,
                clientSpecificId = "",
                flags = "",
                device = "",
                videoTrack = "",
                audioTrack = "",
                screenShareTrack = "",
                audioEnabled = false,
                videoEnabled = false
            )
        )
        meetingRoomEventsListener.onParticipantsUpdated(participants)
    }

    private fun handlePoll(webSocketPollModel: WebSocketPollModel) {
        val poll = webSocketPollModel.poll
        handleSocketPoll(poll)
    }

    /**
     * Each option receives the same votes list object that the inner loop fills afterwards, so the
     * votes still end up in the option. count is copied from the payload, not counted: an option
     * with count 3 and two votes keeps count 3.
     */
    private fun handleSocketPoll(webSocketPoll: WebSocketPoll) {
        val options = ArrayList<DytePollOption>()
        webSocketPoll.options.forEach { webSocketPollOption ->
            val votes = ArrayList<DytePollVote>()
            val pollOption = DytePollOption(
                text = webSocketPollOption.text,
                votes = votes,
                count = webSocketPollOption.count
            )
            webSocketPollOption.votes.forEach { webSocketPollVote ->
                votes.add(
                    DytePollVote(
                        id = webSocketPollVote.id,
                        name = webSocketPollVote.name
                    )
                )
            }
            options.add(pollOption)
        }
        // For a known id, question, anonymous, hideVotes and createdBy keep their old values, and
        // remove-then-add at the same index keeps the order. The first listener argument is false
        // for an update and true for a new poll.
        val poll = polls.firstOrNull { it.id == webSocketPoll.id }
        if (poll != null) {
            // Existing poll: only its options are replaced
            val updatedPoll = poll.copy(options = options)
            val index = polls.indexOf(poll)
            polls.removeAt(index)
            polls.add(index, updatedPoll)
            meetingRoomEventsListener.onPollUpdates(false, polls, updatedPoll)
            return
        }
        DytePoll(
            id = webSocketPoll.id,
            question = webSocketPoll.question,
            anonymous = webSocketPoll.anonymous,
            hideVotes = webSocketPoll.hideVotes,
            createdBy = webSocketPoll.createdBy,
            options = options
        ).also {
            polls.add(it)
            meetingRoomEventsListener.onPollUpdates(true, polls, it)
        }
    }

    /**
     * A null message text becomes an empty string. The listener gets true, a one-item list with
     * just this message, and the whole history.
     */
    private fun handleChatMessage(webSocketChatMessage: WebSocketChatMessage) {
        val textMessage = DyteChatMessage.DyteTextMessage(
            senderUserId = webSocketChatMessage.userId,
            senderName = webSocketChatMessage.displayName,
            isAnnouncement = false,
            senderPictureUrl = null,
            message = webSocketChatMessage.message ?: ""
        )
        messages.add(textMessage)
        meetingRoomEventsListener.onChatUpdates(true, listOf(textMessage), messages)
    }

    /**
     * Each poll in the map goes through handleSocketPoll, so each one fires its own onPollUpdates
     * call; a null map does nothing.
     */
    private fun handlePolls(webSocketPollsModel: WebSocketPollsModel) {
        val polls = webSocketPollsModel.polls
        polls?.values?.forEach {
            handleSocketPoll(it)
        }
    }

    private fun handleChatMessages(webSocketChatMessagesModel: WebSocketChatMessagesModel) {
        // Clearing first makes the payload a full replacement, so a null messages list leaves the
        // history empty and the listener still fires, with false and no new messages.
        messages.clear()
        webSocketChatMessagesModel.messages?.forEach {
            val textMessage = DyteChatMessage.DyteTextMessage(
                senderUserId = it.userId,
                senderName = it.displayName,
                isAnnouncement = false,
                senderPictureUrl = null,
                message = it.message ?: ""
            )
            messages.add(textMessage)
        }

        meetingRoomEventsListener.onChatUpdates(false, emptyList(), messages)
    }

    /**
     * Only the first peer with the matching id is removed, and onParticipantLeave fires before the
     * participants update.
     */
    private fun handlePeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel) {
        // A peer that is not joined, such as a waitlisted one, leaves no participant to remove.
        val index = joinedParticipants.indexOfFirst {
            it.id == webSocketPeerLeftModel.peerId
        }
        if (index == -1) return
        val participant = joinedParticipants.removeAt(index)
        meetingRoomEventsListener.onParticipantLeave(participant)
        meetingRoomEventsListener.onParticipantsUpdated(participants)
    }

    /**
     * The consumer id is mapped back to its appData, which gives the owning peer and whether it is
     * a screen share. With no appData or no joined peer, nothing happens. Any consumer whose
     * appData is not marked screenShare takes the video branch.
     */
    private fun handleCloseConsumer(payloadModel: WebSocketConsumerClosedModel) {
        val consumerId = payloadModel.id
        consumerId?.let { consumerId_ ->
            val appData = mediaSoupClientHandler.getAppDataFromConsumerId(consumerId_) ?: return
            val participant = joinedParticipants.firstOrNull {
                it.id == appData.peerId
            }
            participant?.let { participant_ ->
                if (appData.screenShare == true) {
                    participantEventsListener.screenShareUpdate(false, participant_)
                } else {
                    participant_.videoEnabled = false
                    participantEventsListener.videoUpdate(false, participant_)
                }
            }
        }
    }

    /**
     * The peer must be in joinedParticipants, or the !! throws NullPointerException after appData
     * was found.
     */
    private fun handleResumeConsumer(payloadModel: WebSocketConsumerResumedModel) {
        val consumerId = payloadModel.id
        consumerId?.let { consumerId_ ->
            val appData = mediaSoupClientHandler.getAppDataFromConsumerId(consumerId_) ?: return
            val participant = joinedParticipants.firstOrNull {
                it.id == appData.peerId
            }!!
            // first tells whether the resumed track is audio
            val result = mediaSoupClientHandler.resumeConsumer(consumerId_)
            // Listeners hear about video before the track is assigned; onParticipantUpdated below
            // is the notice that carries the new track. An audio track turns no video on.
            if (appData.screenShare == true) {
                participantEventsListener.screenShareUpdate(true, participant)
            } else if (!result.first) {
                participant.videoEnabled = true
                participantEventsListener.videoUpdate(true, participant)
            }

            // The returned track id goes to audioTrack or videoTrack only, so a screen-share
            // resume also fills videoTrack. For example, a screenShare consumer that returns
            // (false, "v1") fires screenShareUpdate(true), leaves videoEnabled as it was, and sets
            // videoTrack to "v1".
            if (result.first) {
                participant.audioTrack = result.second
            } else {
                participant.videoTrack = result.second
            }
            meetingRoomEventsListener.onParticipantUpdated(participant)
        }
    }

    /**
     * requireNotNull throws IllegalArgumentException for a missing id, userId or displayName
     * before any list change. A missing clientSpecificId gets a fresh uuid here, where
     * handleRoomResponse uses "". audioMuted true gives audioEnabled false, false gives true, and
     * null gives false.
     */
    private fun handlePeerJoined(meetingPeerUser: MeetingPeerUser) {
        Utils.printLog("handlePeerJoined ${meetingPeerUser.displayName}")
        val dyteParticipant = DyteParticipant(
            id = requireNotNull(meetingPeerUser.id),
            userId = requireNotNull(meetingPeerUser.userId),
            displayName = requireNotNull(meetingPeerUser.displayName),
            picture = meetingPeerUser.picture,
            isHost = meetingPeerUser.isHost ?: false,
            clientSpecificId = meetingPeerUser.clientSpecificId
                ?: DependencyProvider.platformUtils.uuid,
            flags = meetingPeerUser.flags ?: "",
            device = meetingPeerUser.device ?: "",
            screenShareTrack = "",
            audioTrack = "",
            videoTrack = "",
            audioEnabled = meetingPeerUser.audioMuted?.not() ?: false,
            videoEnabled = false
        )
        // onCurrentUserJoined receives the participant before it is added to joinedParticipants.
        // The current user is then added like any other peer.
        if (currentUserPeerId == meetingPeerUser.id) {
            meetingRoomEvents.onCurrentUserJoined(dyteParticipant)
        }

        joinedParticipants.add(dyteParticipant)
        meetingRoomEventsListener.onParticipantJoin(dyteParticipant)
        meetingRoomEventsListener.onParticipantsUpdated(participants)
    }

    /**
     * Joined peers each fire onParticipantJoin, but waitlisted peers do not. onParticipantsUpdated
     * fires at most once, after both loops. Example: two peers and one waitlisted peer give two
     * onParticipantJoin calls and one onParticipantsUpdated. No entry is checked against the
     * lists, so a peer already present is added again.
     */
    fun handleRoomResponse(roomResponse: WebSocketJoinRoomModel) {
        var participantsUpdated = false
        if (!roomResponse.peers.isNullOrEmpty()) {
            roomResponse.peers.forEach { meetingPeerUser ->
                val participant = DyteParticipant(
                    id = requireNotNull(meetingPeerUser.id),
                    userId = requireNotNull(meetingPeerUser.userId),
                    displayName = requireNotNull(meetingPeerUser.displayName),
                    picture = meetingPeerUser.picture,
                    isHost = meetingPeerUser.isHost ?: false,
                    clientSpecificId = meetingPeerUser.clientSpecificId ?: "",
                    flags = meetingPeerUser.flags ?: "",
                    device = meetingPeerUser.device ?: "",
                    screenShareTrack = "",
                    audioTrack = "",
                    videoTrack = "",
                    audioEnabled = meetingPeerUser.audioMuted?.not() ?: false,
                    videoEnabled = false
                )
                Utils.printLog("adding participant with ${meetingPeerUser.id} | ${meetingPeerUser.userId}")
                participantsUpdated = true
                joinedParticipants.add(participant)
                meetingRoomEventsListener.onParticipantJoin(participant)
            }
        }
        // Waitlisted peers need only an id; missing userId and displayName become empty strings.
        // An empty list runs the loop zero times, so participantsUpdated stays as the peer loop
        // left it.
        if (roomResponse.waitlistedPeers != null) {
            roomResponse.waitlistedPeers.forEach { meetingPeerUser ->
                val participant = DyteParticipant(
                    id = requireNotNull(meetingPeerUser.id),
                    userId = meetingPeerUser.userId ?: "",
                    displayName = meetingPeerUser.displayName ?: "",
                    picture = meetingPeerUser.picture,
                    isHost = meetingPeerUser.isHost ?: false,
                    clientSpecificId = meetingPeerUser.clientSpecificId ?: "",
                    flags = meetingPeerUser.flags ?: "",
                    device = meetingPeerUser.device ?: "",
                    screenShareTrack = "",
                    audioTrack = "",
                    videoTrack = "",
                    audioEnabled = meetingPeerUser.audioMuted?.not() ?: false,
                    videoEnabled = false
                )
                participantsUpdated = true
                waitlistedParticipants.add(participant)
            }
        }
        if (participantsUpdated) {
            meetingRoomEventsListener.onParticipantsUpdated(participants)
        }
        // Runs even when no peers were added; it throws unless the current user's peer id is now
        // in joinedParticipants.
        handleJoinRoom()
    }

    private fun handleSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel) {

    }

    /**
     * A null transport id returns without calling onDone. A null producing flag counts as false.
     */
    private fun handleConnectTransport(
        payloadModel: WebSocketConnectTransportModel,
        onDone: () -> Unit
    ) {
        Utils.printLog("handleConnectTransport")
        val id = payloadModel.id ?: return

        val producing = payloadModel.producing
        mediaSoupClientHandler.connectTransport(id, producing ?: false, onDone)
    }

    /**
     * If id, producerId or kind is null, the method returns and onDone is not called. The two
     * models are encoded with nullable serializers, so a null model becomes the JSON text null
     * instead of failing.
     */
    private fun handleNewConsumer(
        webSocketConsumerModel: WebSocketConsumerModel,
        onDone: () -> Unit
    ) {
        val id = webSocketConsumerModel.id
        val producerId = webSocketConsumerModel.producerId
        val kind = webSocketConsumerModel.kind

        if (id == null || producerId == null || kind == null) {
            return
        }
        val rtpParameters = jsonParser.encodeToString(
            serializer<ConsumerRtpParameters?>(),
            webSocketConsumerModel.rtpParameters
        )

        val appData = jsonParser.encodeToString(
            serializer<ConsumerAppData?>(),
            webSocketConsumerModel.appData
        )
        mediaSoupClientHandler.handleNewConsumer(
            id = id,
            producerId = producerId,
            kind = kind,
            rtpParameters = rtpParameters,
            appData = appData,
            onDone = onDone
        )
    }

    /**
     * Only joined peers are updated. When the peer is the current user, the self listener hears
     * first, and the participant listener is then told for every matched peer.
     */
    private fun handlePeerMuted(payloadModel: WebSocketPeerMuteModel) {
        val peerId = payloadModel.peerId ?: return
        val participant = joinedParticipants.firstOrNull {
            it.id == peerId
        } ?: return
        participant.audioEnabled = false
        if (peerId == currentUserPeerId) {
            selfEventsListener.onAudioUpdate(false)
        }
        participantEventsListener.audioUpdate(false, participant)
    }

    /**
     * Same steps as handlePeerMuted, with audio turned on.
     */
    private fun handlePeerUnMuted(payloadModel: WebSocketPeerMuteModel) {
        val peerId = payloadModel.peerId ?: return
        val participant = joinedParticipants.firstOrNull {
            it.id == peerId
        } ?: return
        participant.audioEnabled = true
        if (peerId == currentUserPeerId) {
            selfEventsListener.onAudioUpdate(true)
        }
        participantEventsListener.audioUpdate(true, participant)
    }

    /**
     * Both branches report video on; a producer id that differs from the stored one is first saved
     * as the video producer id. A null id does nothing.
     */
    private fun handleProducerConnect(payloadModel: WebSocketProducerConnectModel) {
        Utils.printLog("handleProducerConnect ${payloadModel.id}")
        payloadModel.id?.let { id ->
            if (id == mediaSoupClientHandler.getVideoProducerId()) {
                selfEventsListener.onVideoUpdate(true)
            } else {
                mediaSoupClientHandler.setVideoProducerId(id)
                selfEventsListener.onVideoUpdate(true)
            }
        }
    }

    /**
     * Only a close of the stored video producer reports video off, and the stored id is not
     * cleared. If both ids are null, they compare equal and video is reported off.
     */
    private fun handleProducerClosed(payloadModel: WebSocketProducerClosedModel) {
        if (mediaSoupClientHandler.getVideoProducerId() == payloadModel.id) {
            selfEventsListener.onVideoUpdate(false)
        }
    }

    private fun handleJoinRoom() {
        Utils.printLog("handleJoinRoom")
        // requireNotNull throws IllegalArgumentException when the current user's peer id is not in
        // joinedParticipants.
        val currentUser = requireNotNull(joinedParticipants.firstOrNull {
            it.id == currentUserPeerId
        })
        // The first element of the pair is stored as the audio track and the second as the video
        // track, and the updated participant is then announced.
        val currentStreams = mediaSoupClientHandler.getSelfTrack()
        currentUser.audioTrack = currentStreams.first
        currentUser.videoTrack = currentStreams.second
        meetingRoomEventsListener.onParticipantUpdated(currentUser)
    }
}

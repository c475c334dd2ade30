/*
 * Turns one raw server message string into a typed event. The envelope is decoded into
 * ResponseModel, its type string is matched to an InboundMeetingEventType, and the JSON payload is
 * decoded with the serializer chosen for that type. A missing or unknown type, or a missing
 * payload, yields null. JSON that does not fit the envelope or the chosen model makes the library
 * throw instead. The only state is the shared Json instance.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.meeting.events.InboundMeetingEventType
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.ResponseModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.ServerMeetingEventResponseModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.MeetingPeerUser
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketChatMessage
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketChatMessagesModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketConnectTransportModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketConsumerModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketPeerLeftModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketPeerMuteModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketPollModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketPollsModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketProducerClosedModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketProducerConnectModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.RouterCapabilitiesModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.WebRtcCreateTransportModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.WebSocketJoinRoomModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.WebSocketRoomStateModel
import com.evbenor.mobilecorekmm.network.BaseApiService

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonObject

@ExperimentalSerializationApi
class MeetingEventResponseParser {

    /**
     * Shared Json configuration from BaseApiService. How strictly keys and values are checked in
     * both decoding steps comes from that instance, so changing its settings changes which
     * messages parse here.
     */
    private val jsonParser = BaseApiService.json

    /**
     * Reads the incoming stringified Json object and converts it into an internal representation.
     */
    fun parseResponse(response: String) : ServerMeetingEventResponseModel?{
        // Convert the gathered string from the json object and convert it into the format we can process.
        val rawResponseModel = jsonParser.decodeFromString(ResponseModel.serializer(), response)
        // Reached only if decodeFromString did not throw. Malformed JSON raises an exception there
        // rather than returning null, and MeetingEventResponseHandler does not catch it.
        val rawType = rawResponseModel.type
        val rawPayload = rawResponseModel.payload

        // convert the raw type into a valid type accepted by our SDK
        val processedType = getEventType(rawType) ?: return null

        // get a payload model from the type and return it.
        val processedPayload = parsePayloadModel(processedType, rawPayload) ?: return null

        // Both parts are non-null here, and the payload subtype follows from the type. For
        // example, WEB_SOCKET_PEER_LEFT always arrives with a WebSocketPeerLeftModel.
        return ServerMeetingEventResponseModel(processedType, processedPayload)
    }

    // helper function to parse type into a meeting event response type
    private fun getEventType(rawType: String?): InboundMeetingEventType?{
        // A null type short-circuits to null. Otherwise values() is scanned in declaration order
        // and the first constant whose type string matches wins, so a duplicated wire string
        // resolves to the earlier constant. An unrecognised string gives null, which parseResponse
        // returns as null.
        return rawType?.let { type ->
            InboundMeetingEventType.values().firstOrNull { it.type == type }
        }
    }

    /**
     * Decodes the payload with the serializer picked by the already-resolved type. A null payload
     * returns null before any decoding, and a payload that does not fit the model throws from
     * decodeFromJsonElement.
     */
    private fun parsePayloadModel(type: InboundMeetingEventType, rawPayload: JsonObject?) : BasePayloadModel?{
        // The when is used as a value with no else branch, so it must cover every
        // InboundMeetingEventType constant. Adding a constant without a branch here stops
        // compilation, and every model named below must be a BasePayloadModel for the result to
        // type-check.
        return rawPayload?.let { payloadObject ->
            when(type) {
                InboundMeetingEventType.WEB_SOCKET_ROOM_STATE -> jsonParser.decodeFromJsonElement(WebSocketRoomStateModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_ROUTER_CAPABILITY -> jsonParser.decodeFromJsonElement(RouterCapabilitiesModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_CREATE_TRANSPORT -> jsonParser.decodeFromJsonElement(WebRtcCreateTransportModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_JOIN_ROOM -> jsonParser.decodeFromJsonElement(WebSocketJoinRoomModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_PEER_JOINED -> jsonParser.decodeFromJsonElement(MeetingPeerUser.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_SELECTED_PEERS -> jsonParser.decodeFromJsonElement(WebSocketSelectedPeersModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER -> jsonParser.decodeFromJsonElement(WebSocketConsumerModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_CONNECT_TRANSPORT -> jsonParser.decodeFromJsonElement(WebSocketConnectTransportModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_PRODUCER_CONNECT -> jsonParser.decodeFromJsonElement(WebSocketProducerConnectModel.serializer(), payloadObject)
                // Muted and unmuted share WebSocketPeerMuteModel, so the payload alone cannot tell
                // them apart; only the returned event type does.
                InboundMeetingEventType.WEB_SOCKET_PEER_MUTED -> jsonParser.decodeFromJsonElement(WebSocketPeerMuteModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED -> jsonParser.decodeFromJsonElement(WebSocketPeerMuteModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED -> jsonParser.decodeFromJsonElement(WebSocketProducerClosedModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER -> jsonParser.decodeFromJsonElement(WebSocketConsumerResumedModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_CLOSE_CONSUMER -> jsonParser.decodeFromJsonElement(WebSocketConsumerClosedModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_PEER_LEFT -> jsonParser.decodeFromJsonElement(WebSocketPeerLeftModel.serializer(), payloadObject)
                // Singular and plural event names map to different models, both here and for polls
                // below, so each branch of a pair must keep its own serializer.
                InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE -> jsonParser.decodeFromJsonElement(WebSocketChatMessage.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES -> jsonParser.decodeFromJsonElement(WebSocketChatMessagesModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_ON_POLLS -> jsonParser.decodeFromJsonElement(WebSocketPollsModel.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_ON_POLL -> jsonParser.decodeFromJsonElement(WebSocketPollModel.serializer(), payloadObject)
                // Each of the four waitlist events has its own model, unlike the shared mute
                // model.
                InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ADDED -> jsonParser.decodeFromJsonElement(WebSocketWaitlistPeerAdded.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ACCEPTED -> jsonParser.decodeFromJsonElement(WebSocketWaitlistPeerAccepted.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_REJECTED -> jsonParser.decodeFromJsonElement(WebSocketWaitlistPeerRejected.serializer(), payloadObject)
                InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_CLOSED -> jsonParser.decodeFromJsonElement(WebSocketWaitlistPeerClosed.serializer(), payloadObject)
            }
        }
    }
}

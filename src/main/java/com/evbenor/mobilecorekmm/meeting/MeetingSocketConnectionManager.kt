/*
 * Opens a WebSocket-transport socket to the room link with the optional query parameters and logs
 * its lifecycle events. It forwards server-pushed simple messages, together with their acknowledge
 * function, to the assigned callback. Outbound events are wrapped into a JSON object with optional
 * type and payload fields. They are then either emitted without waiting or emitted with an
 * acknowledgement that suspends the caller until the server replies. startConnection must run
 * first; until then the socket is null and sendEvent does nothing.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.Utils
import com.evbenor.mobilecorekmm.meeting.events.OutboundMeetingEventType
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.OutboundMeetingEvents
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.ServerMeetingEventResponseModel
import com.evbenor.mobilecorekmm.meeting.socket.Socket
import com.evbenor.mobilecorekmm.meeting.socket.SocketEvent
import com.evbenor.mobilecorekmm.meeting.socket.SocketOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class MeetingSocketConnectionManager(private val roomLink: String, private val queryParam : Map<String, String>?) {

    /**
     * Null until startConnection runs; each call to it builds a new socket and replaces this
     * reference.
     */
    private var socket: Socket? = null

    /**
     * Handles server pushes and parses acknowledgement replies for sendEventSync; when it is null,
     * pushes are dropped and sendEventSync returns null for non-null replies.
     */
    var meetingConnectionResponseCallback: MeetingEventResponseCallback? = null

    fun startConnection() {
        // All handlers are registered inside this builder block, and connect is called afterwards.
        socket = Socket(roomLink, SocketOptions(queryParam, SocketOptions.Transport.WEBSOCKET)) {
            on(SocketEvent.Connect) {
                Utils.printLog("MeetingSocketConnectionManager Connect")
            }

            on(SocketEvent.Connecting) {
                Utils.printLog("MeetingSocketConnectionManager Connecting")
            }

            on(SocketEvent.Disconnect) {
                Utils.printLog("MeetingSocketConnectionManager Disconnect")
            }

            on(SocketEvent.Error) {
                Utils.printLog("MeetingSocketConnectionManager Error $it")
            }

            on(SocketEvent.Reconnect) {
                Utils.printLog("MeetingSocketConnectionManager Reconnect")
            }

            on(SocketEvent.ReconnectAttempt) {
                Utils.printLog("MeetingSocketConnectionManager ReconnectAttempt")
            }

            on(SocketEvent.Ping) {
                Utils.printLog("MeetingSocketConnectionManager Ping")
            }

            on(SocketEvent.Pong) {
                Utils.printLog("MeetingSocketConnectionManager Pong")
            }

            on(SocketEvent.Message) {
                Utils.printLog("MeetingSocketConnectionManager Message")
            }

            // Server-pushed messages are handed to the response callback
            on("event://server-simple-message") { response: String, onAcknowledge ->
                sendEventCallback(response, onAcknowledge)
            }
        }
        socket?.connect()
    }

    fun closeSocket() {
        socket?.disconnect()
    }

    /**
     * The callback decides when to acknowledge; with no callback set, onDone is never invoked.
     */
    private fun sendEventCallback(
        payload: String,
        onDone: () -> Unit
    ) {
        meetingConnectionResponseCallback?.onEventResponse(payload, onDone)
    }

    fun sendEvent(
        event: OutboundMeetingEvents,
        type: OutboundMeetingEventType?,
        payload: JsonElement?
    ) {
        // For example, a type whose string is "join" and payload {"a":1} give
        // {"type":"join","payload":{"a":1}}, and two nulls give {}.
        val eventData = createEventData(type, payload).toString()

        socket?.emit(event.eventName, eventData)
    }

    suspend fun sendEventSync(
        event: OutboundMeetingEvents,
        type: OutboundMeetingEventType?,
        payload: JsonElement?
    ): ServerMeetingEventResponseModel? {
        Utils.printLog("sendEventSync ${event.eventName} : ${type?.type}")
        val eventData = createEventData(type, payload).toString()

        // Resumes once the ack handler fires: a non-null reply is parsed by the callback, and a
        // null reply resumes with an exception.
        return suspendCoroutine { cont ->
            socket?.emitAck(event.eventName, eventData) { response ->
                Utils.printLog("we have response $response")
                if (response != null)
                    cont.resume(meetingConnectionResponseCallback?.parseEventResponse(response))
                else {
                    Utils.printLog("sendEventSync failed")
                    cont.resumeWithException(Throwable("Null response"))
                }
            }
        }
    }

    private fun createEventData(type: OutboundMeetingEventType?, payload: JsonElement?): JsonObject {
        val mapper = mutableMapOf<String, JsonElement>()

        // The key is added only when both the type object and its string are non-null.
        type?.type?.let { mapper["type"] = JsonPrimitive(it) }
        payload?.let { mapper["payload"] = it }

        return JsonObject(mapper)
    }
}

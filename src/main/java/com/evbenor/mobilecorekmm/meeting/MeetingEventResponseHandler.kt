/*
 * Connects raw event strings to a MeetingEventCallbackHandler. onEventResponse parses with
 * MeetingEventResponseParser and passes the type, payload and onDone to the handler.
 * parseEventResponse returns the same parse result without dispatching anything.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.Utils
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.ServerMeetingEventResponseModel

import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
class MeetingEventResponseHandler(private val parser: MeetingEventResponseParser, private val eventHandler: MeetingEventCallbackHandler) : MeetingEventResponseCallback {

    override fun onEventResponse(response: String, onDone: () -> Unit) {
        // When parsing yields null, the event is logged and dropped, and onDone still acks it.
        val event = parser.parseResponse(response) ?: run {
            Utils.printLog("failed to parse $response")
            onDone()
            return
        }
        eventHandler.handleEvent(event.type, event.payload, onDone)
    }

    /**
     * Returns null for the same inputs that onEventResponse logs and drops, and calls no handler.
     */
    override fun parseEventResponse(response: String): ServerMeetingEventResponseModel? {
        return parser.parseResponse(response)
    }
}

/*
 * Receives an inbound event type with its decoded payload, plus the onDone acknowledgement passed
 * in by MeetingEventResponseHandler.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.meeting.events.InboundMeetingEventType
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.BasePayloadModel

interface MeetingEventCallbackHandler {
    fun handleEvent(inboundMeetingEventType: InboundMeetingEventType, payloadModel: BasePayloadModel, onDone: () -> Unit)
}

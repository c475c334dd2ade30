/*
 * Typed counterpart of a server meeting event, pairing an InboundMeetingEventType with a payload
 * object that extends BasePayloadModel.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel

import com.evbenor.mobilecorekmm.meeting.events.InboundMeetingEventType

data class ServerMeetingEventResponseModel(
    val type: InboundMeetingEventType,
    val payload: BasePayloadModel
)

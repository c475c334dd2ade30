package com.evbenor.mobilecorekmm.meeting.events.payloadmodel

import com.evbenor.mobilecorekmm.meeting.events.InboundMeetingEventType

internal data class ServerMeetingEventResponseModel(
    val type: InboundMeetingEventType,
    val payload: BasePayloadModel
)

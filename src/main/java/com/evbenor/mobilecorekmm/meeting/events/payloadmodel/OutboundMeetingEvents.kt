/*
 * Lists outbound meeting events, each paired with its URI-style event name string.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel

enum class OutboundMeetingEvents(val eventName: String) {
    SEND_MESSAGE("event://send-message")
}

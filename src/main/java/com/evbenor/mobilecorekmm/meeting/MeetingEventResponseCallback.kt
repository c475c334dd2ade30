/*
 * Takes raw server event strings: one method dispatches and acknowledges, the other only decodes
 * to a model or null.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.ServerMeetingEventResponseModel

interface MeetingEventResponseCallback {
    fun onEventResponse(response: String, onDone: () -> Unit)
    fun parseEventResponse(response: String): ServerMeetingEventResponseModel?
}

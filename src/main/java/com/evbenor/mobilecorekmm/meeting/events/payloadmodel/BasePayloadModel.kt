/*
 * Common abstract supertype, with no members, for the typed payloads held by
 * ServerMeetingEventResponseModel.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel

abstract class BasePayloadModel

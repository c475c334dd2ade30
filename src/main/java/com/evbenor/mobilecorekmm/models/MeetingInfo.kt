/*
 * Pairs a room name with an auth token as one immutable value.
 */
package com.evbenor.mobilecorekmm.models

data class MeetingInfo(
    val roomName: String,
    val authToken: String
)

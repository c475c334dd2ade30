/*
 * Reports the start, the failure with its exception, and the success of a meeting join.
 */
package com.evbenor.mobilecorekmm.meeting

interface MeetingJoiningCallback {
    fun onMeetingJoiningRequestStarted()
    fun onMeetingJoiningFailed(e: Exception)
    fun onMeetingJoiningSuccessful()
}

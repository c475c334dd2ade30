/*
 * Lambda-friendly callback receiving a socket acknowledgement response, possibly null.
 */
package com.evbenor.mobilecorekmm.meeting.socket

fun interface SocketAckCallback {
    fun call(response: String?)
}

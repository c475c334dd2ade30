/*
 * Registers handlers, run with Socket as receiver, for string or typed SocketEvent data.
 */
package com.evbenor.mobilecorekmm.meeting.socket

interface SocketBuilder {
    fun on(event: String, action: Socket.(data: String, callback: () -> Unit) -> Unit)
    fun <T> on(socketEvent: SocketEvent<T>, action: Socket.(data: T) -> Unit)
}

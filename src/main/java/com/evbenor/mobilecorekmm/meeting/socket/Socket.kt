package com.evbenor.mobilecorekmm.meeting.socket

import android.os.Handler
import android.os.Looper
import io.socket.client.Ack
import io.socket.client.IO

/**
 * The room socket on the socket.io client. build registers the handlers before connect; they run
 * on the main thread, in the order the socket receives the events, since they reach the app's
 * listeners. A string handler gets the message text and a callback that acks the server when the
 * server asked for an ack, and does nothing otherwise.
 */
class Socket(endpoint: String, config: SocketOptions?, build: SocketBuilder.() -> Unit) {

    private val socket = IO.socket(endpoint, IO.Options().apply {
        config?.let { transports = arrayOf(it.transport.transportName) }
        config?.query?.let { query = it.entries.joinToString("&") { (key, value) -> "$key=$value" } }
    })

    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        object : SocketBuilder {
            override fun on(event: String, action: Socket.(data: String, callback: () -> Unit) -> Unit) {
                socket.on(event) { args ->
                    val ack = args.lastOrNull() as? Ack
                    mainHandler.post { action(this@Socket, (args.firstOrNull() ?: "").toString()) { ack?.call() } }
                }
            }

            override fun <T> on(socketEvent: SocketEvent<T>, action: Socket.(data: T) -> Unit) {
                val emitter = if (socketEvent.onManager) socket.io() else socket
                emitter.on(socketEvent.name) { args ->
                    val data = socketEvent.mapper.mapper(args.filterNotNull().toTypedArray())
                    mainHandler.post { action(this@Socket, data) }
                }
            }
        }.build()
    }

    fun connect() {
        socket.connect()
    }

    fun disconnect() {
        socket.disconnect()
    }

    fun emit(event: String, data: String) {
        socket.emit(event, data)
    }

    /**
     * callback gets the server's first ack argument as text, or null when the ack carried none.
     */
    fun emitAck(event: String, data: String, callback: SocketAckCallback) {
        socket.emit(event, arrayOf(data), Ack { args -> callback.call(args.firstOrNull()?.toString()) })
    }
}

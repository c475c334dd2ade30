package com.evbenor.mobilecorekmm.meeting.socket

import io.socket.client.Manager
import io.socket.client.Socket as IoSocket

/**
 * Lifecycle events of the room socket under the names the socket.io client emits them; the
 * reconnect, transport, ping and pong events come from its connection manager. The 2.x manager no
 * longer emits ping and pong (heartbeats stay inside the engine), so those two never fire.
 */
sealed class SocketEvent<T> private constructor(
    internal val name: String,
    internal val onManager: Boolean,
    internal val mapper: Mapper<T>,
) {
    object Connect : SocketEvent<Unit>(IoSocket.EVENT_CONNECT, false, mapper { })
    object Connecting : SocketEvent<Unit>(Manager.EVENT_TRANSPORT, true, mapper { })
    object Disconnect : SocketEvent<String>(IoSocket.EVENT_DISCONNECT, false, mapper { it.firstOrNull().toString() })
    object Error : SocketEvent<Throwable>(IoSocket.EVENT_CONNECT_ERROR, false, mapper { args ->
        args.firstOrNull() as? Throwable ?: Exception(args.firstOrNull().toString())
    })
    object Reconnect : SocketEvent<Unit>(Manager.EVENT_RECONNECT, true, mapper { })
    object ReconnectAttempt : SocketEvent<Unit>(Manager.EVENT_RECONNECT_ATTEMPT, true, mapper { })
    object Ping : SocketEvent<Unit>("ping", true, mapper { })
    object Pong : SocketEvent<Unit>("pong", true, mapper { })
    object Message : SocketEvent<String>("message", false, mapper { it.firstOrNull().toString() })
}

private fun <T> mapper(map: (Array<Any>) -> T) = object : Mapper<T> {
    override fun mapper(array: Array<Any>): T = map(array)
}

package com.evbenor.mobilecorekmm.meeting.socket

/**
 * query may be null; the room link can carry its query in the URL instead.
 */
class SocketOptions(val query: Map<String, String>?, val transport: Transport) {
    enum class Transport(internal val transportName: String) {
        WEBSOCKET(io.socket.engineio.client.transports.WebSocket.NAME)
    }
}

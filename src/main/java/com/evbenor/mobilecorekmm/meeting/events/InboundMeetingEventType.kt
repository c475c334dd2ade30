/*
 * Lists the event types that arrive over the meeting websocket, each paired with its wire string.
 * Every string begins with "websocket/", and the rest is kebab-case. When a new event is added,
 * its string must match the server text exactly, because the constant name alone carries no
 * meaning on the wire.
 */
package com.evbenor.mobilecorekmm.meeting.events

enum class InboundMeetingEventType(val type: String) {
    WEB_SOCKET_ROOM_STATE("websocket/room-state"),
    WEB_SOCKET_ROUTER_CAPABILITY("websocket/router-capability"),
    WEB_SOCKET_CREATE_TRANSPORT("websocket/create-transport"),
    WEB_SOCKET_JOIN_ROOM("websocket/join-room"),
    WEB_SOCKET_PEER_JOINED("websocket/peer-joined"),
    /**
     * The constant name says "left", but the wire string is "peer-closed".
     */
    WEB_SOCKET_PEER_LEFT("websocket/peer-closed"),
    WEB_SOCKET_WAITLIST_PEER_ADDED("websocket/waitlist-peer-added"),
    WEB_SOCKET_WAITLIST_PEER_ACCEPTED("websocket/waitlist-accepted"),
    WEB_SOCKET_WAITLIST_PEER_REJECTED("websocket/waitlist-rejected"),
    WEB_SOCKET_WAITLIST_PEER_CLOSED("websocket/waitlist-peer-closed"),
    WEB_SOCKET_SELECTED_PEERS("websocket/selected-peers"),
    WEB_SOCKET_NEW_CONSUMER("websocket/new-consumer"),
    /**
     * Here the wire strings use past tense ("consumer-resumed", "consumer-closed"), unlike the
     * constant names.
     */
    WEB_SOCKET_RESUME_CONSUMER("websocket/consumer-resumed"),
    WEB_SOCKET_CLOSE_CONSUMER("websocket/consumer-closed"),
    WEB_SOCKET_CONNECT_TRANSPORT("websocket/connect-transport"),
    WEB_SOCKET_PRODUCER_CONNECT("websocket/producer-connect"),
    WEB_SOCKET_PRODUCER_CLOSED("websocket/producer-closed"),
    WEB_SOCKET_PEER_MUTED("websocket/peer-muted"),
    WEB_SOCKET_PEER_UNMUTED("websocket/peer-unmuted"),
    /**
     * This string shares its stem with the outbound getChatMessages request.
     */
    WEB_SOCKET_ON_CHAT_MESSAGES("websocket/get-chat-messages"),
    WEB_SOCKET_ON_CHAT_MESSAGE("websocket/new-chat-message"),
    WEB_SOCKET_ON_POLL("websocket/update-poll"),
    WEB_SOCKET_ON_POLLS("websocket/get-polls"),
}

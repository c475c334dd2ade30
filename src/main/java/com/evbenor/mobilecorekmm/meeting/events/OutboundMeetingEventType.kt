/*
 * Lists the event types sent to the server, each paired with its camelCase wire string.
 * NativeEventBridgeImpl sends the PRODUCE and CONNECT_WEB_RTC_TRANSPORT values.
 */
package com.evbenor.mobilecorekmm.meeting.events

enum class OutboundMeetingEventType(val type: String) {
    GET_ROOM_STATE("getRoomState"),
    GET_ROUTER_RTP_CAPABILITIES("getRouterRtpCapabilities"),
    CREATE_WEB_RTC_TRANSPORT("createWebRtcTransport"),
    JOIN_ROOM("joinRoom"),
    CONNECT_WEB_RTC_TRANSPORT("connectWebRtcTransport"),
    PRODUCE("produce"),
    /**
     * Muting video is sent on the wire as "closeProducer".
     */
    MUTE_VIDEO("closeProducer"),
    MUTE_SELF_AUDIO("muteSelf"),
    UN_MUTE_SELF_AUDIO("unmuteSelf"),
    GET_CHAT_MESSAGES("getChatMessages"),
    SEND_CHAT_MESSAGE("chatMessage"),
    VOTE_POLL("votePoll"),
    GET_POLLS("getPolls"),
}

/*
 * Feeds MeetingEventResponseParser JSON texts shaped as the room socket carries them, each a
 * websocket type plus a payload. Checks the event type and typed payload that come back. Unknown
 * keys in a payload are dropped. Nested RTP parameters and router capabilities encode back to
 * equal JSON with the library's own Json. A type the parser does not know gives null.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.meeting.events.InboundMeetingEventType
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.ConsumerRtpParameters
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.Device
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.MeetingPeerUser
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketConsumerModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketPeerLeftModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.outbound.RouterCapabilitiesModel
import com.evbenor.mobilecorekmm.network.BaseApiService
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MeetingEventResponseParserTest {
    private val parser = MeetingEventResponseParser()

    /**
     * Wraps a payload in the server's envelope and puts websocket/ in front of the type.
     */
    private fun parse(type: String, payload: String) = parser.parseResponse("""{"type":"websocket/$type","payload":$payload}""")

    @Test
    fun serverMessagesBecomeTypedPayloads() {
        // extra is not a MeetingPeerUser field. The parse still succeeds and equals a model
        // without it, with the nested device mapped to Device(true).
        val joined = parse("peer-joined", """{"id":"p1","userId":"u1","displayName":"Ada","audioMuted":true,"device":{"isMobile":true},"extra":1}""")!!
        assertEquals(InboundMeetingEventType.WEB_SOCKET_PEER_JOINED, joined.type)
        assertEquals(MeetingPeerUser(id = "p1", userId = "u1", displayName = "Ada", audioMuted = true, device = Device(true)), joined.payload)

        val left = parse("peer-closed", """{"peerId":"p1"}""")!!
        assertEquals(InboundMeetingEventType.WEB_SOCKET_PEER_LEFT to WebSocketPeerLeftModel("p1"), left.type to left.payload)

        val rtp = """{"mid":"0","codecs":[{"mimeType":"video/VP8","clockRate":90000}],"encodings":[{"ssrc":7}]}"""
        val consumer = parse("new-consumer", """{"id":"c1","producerId":"x","kind":"video","rtpParameters":$rtp,"appData":{"peerId":"p1"}}""")!!
        val model = consumer.payload as WebSocketConsumerModel
        assertEquals("p1", model.appData?.peerId)
        // JSON elements are compared rather than strings, so key order and spacing do not matter,
        // but any field the model lost would show up as a difference.
        assertEquals(Json.parseToJsonElement(rtp), BaseApiService.json.encodeToJsonElement(ConsumerRtpParameters.serializer(), model.rtpParameters!!))

        val capabilities = """{"codecs":[{"kind":"audio","mimeType":"audio/opus"}],"headerExtensions":[]}"""
        val router = parse("router-capability", capabilities)!!.payload as RouterCapabilitiesModel
        assertEquals(Json.parseToJsonElement(capabilities), BaseApiService.json.encodeToJsonElement(RouterCapabilitiesModel.serializer(), router))

        // A type with no mapping gives null rather than throwing.
        assertNull(parse("no-such-event", "{}"))
    }
}

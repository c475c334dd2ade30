/*
 * Sends server events to MeetingHandler through MeetingEventResponseHandler, with no server or
 * socket, and checks on the Recorder which listener calls come out. The handler gets the Recorder
 * as all three listeners and self as its own peer id. The media handler and meeting manager come
 * from DependencyProvider. Each test builds a new handler, so polls, chat and peers start empty.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.Recorder
import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.models.DyteParticipant
import com.evbenor.mobilecorekmm.models.DytePoll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The rules MeetingHandler keeps for the events the room socket hands it.
 */
class MeetingHandlerTest {
    private val recorder = Recorder()
    private val handler = MeetingHandler(
        DependencyProvider.mediaSoupClientHandler, recorder, recorder, recorder, "self", DependencyProvider.meetingManager,
    )
    private val events = MeetingEventResponseHandler(MeetingEventResponseParser(), handler)

    /**
     * Wraps a payload as the socket delivers it. onDone stands in for the ack, which the handler
     * may or may not call.
     */
    private fun receive(type: String, payload: String, onDone: () -> Unit = {}) =
        events.onEventResponse("""{"type":"websocket/$type","payload":$payload}""", onDone)

    /**
     * Builds a poll with a single yes option and the given count, so two versions of one poll can
     * be told apart.
     */
    private fun poll(id: String, count: Int) =
        """{"poll":{"id":"$id","question":"q","anonymous":false,"hideVotes":false,"createdBy":"Ben","options":[{"text":"yes","votes":[],"count":$count}]}}"""

    @Test
    fun aPollIsUpdatedInPlaceById() {
        receive("update-poll", poll("a", 0))
        receive("update-poll", poll("b", 0))
        // Poll a comes again with count 1. It must replace the first a in place, keep b second, be
        // reported as not new, and be handed on as the updated poll.
        receive("update-poll", poll("a", 1))
        val (newPoll, polls, updated) = recorder.named("poll").last()
        assertEquals(false, newPoll)
        assertEquals(listOf("a" to 1, "b" to 0), (polls as List<*>).map { (it as DytePoll).id to it.options[0].count })
        assertEquals(polls[0], updated)
    }

    @Test
    fun chatHistoryIsReplacedNotDoubled() {
        // Two messages, the second without message text. Receiving the same history twice must
        // leave two messages, not four, with no new message reported.
        val history = """{"messages":[{"message":"hi","userId":"u1","displayName":"Ben","type":0},{"userId":"u1","displayName":"Ben","type":0}]}"""
        receive("get-chat-messages", history)
        receive("get-chat-messages", history)
        val (newMessage, message, messages) = recorder.named("chat").last()
        assertEquals(false to emptyList<Any>(), newMessage to message)
        assertEquals(2, (messages as List<*>).size)
    }

    @Test
    fun peersJoinWithTheirMuteStateAndEventsOfUnknownPeersAreIgnored() {
        receive("peer-joined", """{"id":"p1","userId":"u1","displayName":"Ben","audioMuted":true}""")
        val peer = recorder.named("participantJoin").single()[0] as DyteParticipant
        assertFalse(peer.audioEnabled)
        // Neither an unknown peer id nor a payload without peerId may cause an audio update or a
        // leave.
        receive("peer-unmuted", """{"peerId":"nobody"}""")
        receive("peer-unmuted", "{}")
        receive("peer-closed", """{"peerId":"nobody"}""")
        assertTrue(recorder.named("audio").isEmpty() && recorder.named("participantLeave").isEmpty())
        receive("peer-unmuted", """{"peerId":"p1"}""")
        assertEquals(listOf(true, peer), recorder.named("audio").single())
    }

    @Test
    fun aConsumerWithoutIdIsDroppedAndAnUnknownEventIsAcked() {
        var acked = false
        // A consumer without an id is dropped and onDone is not called, while an event of unknown
        // type is still acked.
        receive("new-consumer", """{"producerId":"x","kind":"video","appData":{"peerId":"p1"}}""") { acked = true }
        assertFalse(acked)
        receive("no-such-event", "{}") { acked = true }
        assertTrue(acked)
    }
}

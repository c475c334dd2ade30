/*
 * Runs the waiting-room cases against a stub server started with --waiting-room. There, a peer
 * asking to join is held on the waitlist until a joined host accepts or rejects it. Results are
 * read from the Recorder. In a participants event, index 0 is the joined list and index 1 is the
 * waitlist.
 */
package com.evbenor.mobilecorekmm

import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.models.DyteParticipant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.AudioTrack

class WaitingRoomTest : MeetingTest("--waiting-room") {

    /**
     * Turns the participant list of a recorded event into ids, so lists can be compared by id
     * alone.
     */
    private fun ids(participants: Any?) = (participants as List<*>).map { (it as DyteParticipant).id }

    /**
     * The host peer joins, the library asks to join, and the host decides.
     */
    private fun waitForHost(accept: Boolean): Peer {
        val host = peer()
        host.join()
        start()
        // The host learns the library's peer id from this push. The library must also list itself
        // as the only waitlisted peer before the host decides.
        val waiting = host.awaitPush("websocket/waitlist-peer-added")
        recorder.await("participants") { ids(it[1]) == listOf(waiting.getString("id")) }
        host.request(if (accept) "acceptWaitingRoomRequest" else "rejectWaitingRoomRequest", JSONObject().put("id", waiting.getString("id")))
        return host
    }

    @Test
    fun theHostSeesAPeerWaitingAndGoing() {
        start()
        awaitSelf()
        val peer = peer()
        peer.send("joinRoom")
        recorder.await("participants") { ids(it[1]) == listOf(peer.id) }
        peer.close()
        // Only the latest participants event is checked, since earlier ones still list the peer.
        // Closing the peer's socket must take it off the waitlist.
        awaitThat("the waiting peer gone") { recorder.named("participants").last().takeIf { ids(it[1]).isEmpty() } }
    }

    @Test
    fun anAcceptedPeerJoinsTheRoom() {
        val host = waitForHost(accept = true)
        recorder.await("joined")
        val self = awaitSelf()
        recorder.await("participants") { ids(it[1]).isEmpty() && ids(it[0]).containsAll(listOf(host.id, self.id)) }
        assertEquals(self, client.self)
    }

    @Test
    fun aRejectedPeerReleasesItsMediaAndFails() {
        waitForHost(accept = false)
        val failure = recorder.await("joinFailed")[0] as Exception
        assertEquals("Invitation not accepted", failure.message)
        // The own tracks are read from the media handler. A disposed track throws on enabled(), so
        // this shows the rejection released them.
        val tracks = DependencyProvider.mediaSoupClientHandler.getSelfTrack()
        assertThrows(IllegalStateException::class.java) { (tracks.first as AudioTrack).enabled() }
        assertTrue(recorder.named("joined").isEmpty())
    }
}

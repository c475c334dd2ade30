/*
 * Drives a full join against the stub server. A peer joins first, then the client starts with all
 * three listeners set. The test waits on the Recorder's events while the main looper runs. Other
 * cases check that a refused token, or a start with only the room listener, ends in
 * onMeetingRoomJoinFailed. The last case checks that leaving tells the peer and disposes the
 * client's own tracks.
 */
package com.evbenor.mobilecorekmm

import com.evbenor.mobilecorekmm.models.DyteParticipant
import io.ktor.client.features.ClientRequestException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

class MeetingJoinTest : MeetingTest() {

    @Test
    fun joinsTheRoomWithItsPeersAndOwnTracks() {
        val peer = peer()
        peer.join()
        // Standard output is captured while the join runs, so the test can check that nothing
        // printed, such as the HTTP log, contains the token.
        val log = captureOut {
            start()
            recorder.await("joined")
        }
        assertFalse("the HTTP log shows the token", log.contains("token-ada"))
        assertEquals("joinStarted", recorder.events.first().first)
        val self = awaitSelf()
        assertTrue(self.videoTrack is VideoTrack)
        assertEquals(self, client.self)
        assertEquals("user-ada", self.userId)
        assertEquals("Ada", self.displayName)
        // Earlier participants events may list fewer people, so this waits for one whose joined
        // list has two entries, this client and the peer.
        val joined = recorder.await("participants") { (it[0] as List<*>).size == 2 }[0] as List<*>
        assertTrue(joined.any { (it as DyteParticipant).id == peer.id && it.isHost })
    }

    @Test
    fun aRefusedTokenFailsTheJoin() {
        start(token = "token-nobody")
        val failure = recorder.await("joinFailed")[0]
        // The failure is the Ktor exception for the refused HTTP call, and its response carries
        // the status the server sent.
        assertEquals(401, (failure as ClientRequestException).response.status.value)
        // settle runs the looper 300 ms longer, so a late onMeetingRoomJoined would be recorded
        // before the check.
        settle()
        assertTrue(recorder.named("joined").isEmpty())
    }

    @Test
    fun aMissingListenerFailsTheJoin() {
        start(allListeners = false)
        assertTrue(recorder.await("joinFailed")[0] is IllegalArgumentException)
    }

    @Test
    fun leavingClosesTheSocketAndReleasesTheMedia() {
        val peer = peer()
        peer.join()
        start()
        val self = awaitSelf()
        client.leaveCall()
        assertEquals(self.id, peer.awaitPush("websocket/peer-closed").getString("peerId"))
        // A disposed track throws IllegalStateException on enabled(), which is how the test sees
        // that leaveCall released both tracks.
        assertThrows(IllegalStateException::class.java) { (self.audioTrack as AudioTrack).enabled() }
        assertThrows(IllegalStateException::class.java) { (self.videoTrack as VideoTrack).enabled() }
    }
}

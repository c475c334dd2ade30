/*
 * Runs a meeting against a second peer and checks self mute and video, chat, polls and a remote
 * peer's whole stay. Some tests let the peer join first through joinAfter; others start first and
 * bring the peer in later. Each step waits for a recorded callback matched by name and by a test
 * on its arguments, or for a push the peer receives. Only then does it assert on tracks and
 * payloads.
 */
package com.evbenor.mobilecorekmm

import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.models.DyteChatMessage.DyteTextMessage
import com.evbenor.mobilecorekmm.models.DyteParticipant
import com.evbenor.mobilecorekmm.models.DytePoll
import com.evbenor.mobilecorekmm.models.DytePollVote
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

class InMeetingTest : MeetingTest() {

    /**
     * The peer joins before start, so self joins a room that already holds it.
     */
    private fun joinAfter(peer: Peer): DyteParticipant {
        peer.join()
        start()
        return awaitSelf()
    }

    @Test
    fun selfAudioMutesAndUnmutes() {
        val peer = peer()
        val self = joinAfter(peer)
        self.disableAudio()
        recorder.await("selfAudio") { it[0] == false }
        // Besides the self record turning false, the participant audio record must name self.
        recorder.await("audio") { it[0] == false && it[1] == self }
        assertFalse((self.audioTrack as AudioTrack).enabled())
        // The peer must receive peer-muted carrying self's id.
        assertEquals(self.id, peer.awaitPush("websocket/peer-muted").getString("peerId"))
        self.enableAudio()
        recorder.await("selfAudio") { it[0] == true }
        assertTrue(self.audioEnabled && (self.audioTrack as AudioTrack).enabled())
    }

    @Test
    fun selfVideoClosesAndProducesAgain() {
        val peer = peer()
        var producerId = ""
        // Runs at join, before joinAfter returns: it keeps the first video producer id and
        // disables video at once.
        recorder.onJoined = {
            producerId = DependencyProvider.mediaSoupClientHandler.getVideoProducerId()
            client.self.disableVideo()
        }
        val self = joinAfter(peer)
        recorder.await("selfVideo") { it[0] == false }
        assertFalse((self.videoTrack as VideoTrack).enabled())
        // Disabling video must also close the consumer on the peer's side.
        peer.awaitPush("websocket/consumer-closed")
        self.enableVideo()
        recorder.await("selfVideo") { it[0] == true }
        assertTrue((self.videoTrack as VideoTrack).enabled())
        // Enabling again must create a new producer, so its id differs from the first.
        assertTrue(DependencyProvider.mediaSoupClientHandler.getVideoProducerId() != producerId)
    }

    @Test
    fun chatHistoryArrivesAtJoinAndSentMessagesReachEveryone() {
        val peer = peer()
        // Sent before self joins, so this message can only reach self as history.
        peer.request("chatMessage", JSONObject().put("message", "hello").put("userId", peer.id).put("displayName", "Ben"))
        val self = joinAfter(peer)
        // History arrives flagged false, and its third argument is the whole list.
        val history = recorder.await("chat") { it[0] == false }
        assertEquals(listOf(DyteTextMessage(peer.id, "Ben", false, null, "hello")), history[2])
        self.sendMessage(DyteTextMessage(self.userId, self.displayName, false, null, "hi all"))
        val update = recorder.await("chat") { it[0] == true }
        // The echoed message carries self.id as sender, though it was sent with self.userId.
        val sent = DyteTextMessage(self.id, self.displayName, false, null, "hi all")
        assertEquals(listOf(sent), update[1])
        // The update lists just the new message, and the full list now holds two: the history
        // message plus this one.
        assertEquals(2, (update[2] as List<*>).size)
        assertEquals("hi all", peer.awaitPush("websocket/new-chat-message").getString("message"))
    }

    @Test
    fun pollsArriveAtJoinAndTakeVotes() {
        val peer = peer()
        peer.join()
        // Created after the peer joins and before start, yet it must reach self flagged as new.
        peer.request("createPoll", JSONObject().put("question", "Lunch?").put("options", JSONArray(listOf("yes", "no"))))
        start()
        val self = awaitSelf()
        val created = recorder.await("poll") { it[0] == true }[2] as DytePoll
        assertEquals(listOf("yes", "no"), created.options.map { it.text })
        // Votes for option index 1, "no". The update comes flagged false, with that option holding
        // one vote under self's display name and a count of 1. Its list argument holds only this
        // poll.
        client.voteForPoll(created.id, 1)
        val voted = recorder.await("poll") { it[0] == false }
        val poll = voted[2] as DytePoll
        assertEquals(listOf(DytePollVote("user-ada", self.displayName)), poll.options[1].votes)
        assertEquals(1, poll.options[1].count)
        assertEquals(listOf(poll), voted[1])
    }

    @Test
    fun remotePeerJoinsMutesSendsMediaAndLeaves() {
        start()
        awaitSelf()
        val peer = peer()
        peer.join()
        // The remote participant is the one whose id matches the peer's.
        val remote = recorder.await("participantJoin") { (it[0] as DyteParticipant).id == peer.id }[0] as DyteParticipant
        peer.request("muteSelf")
        recorder.await("audio") { it[0] == false && it[1] == remote }
        peer.produce("audio")
        recorder.await("participantUpdated") { it[0] == remote && remote.audioTrack is AudioTrack }
        // An audio producer alone must raise no video record and leave videoEnabled false.
        assertTrue(recorder.named("video").isEmpty() && !remote.videoEnabled)
        val producerId = peer.produce("video")
        recorder.await("video") { it[0] == true && it[1] == remote }
        recorder.await("participantUpdated") { it[0] == remote && remote.videoTrack is VideoTrack }
        // Closing the video producer must report video off for the remote.
        peer.request("closeProducer", JSONObject().put("producerId", producerId))
        recorder.await("video") { it[0] == false && it[1] == remote }
        // Closing the peer must end in participantLeave for the same participant.
        peer.close()
        recorder.await("participantLeave") { it[0] == remote }
    }
}

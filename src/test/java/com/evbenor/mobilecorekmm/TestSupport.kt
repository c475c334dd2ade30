package com.evbenor.mobilecorekmm

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.meeting.MeetingManager
import com.evbenor.mobilecorekmm.models.DyteChatMessage
import com.evbenor.mobilecorekmm.models.DyteParticipant
import com.evbenor.mobilecorekmm.models.DytePoll
import com.evbenor.mobilecorekmm.models.DyteRoomParticiapants
import com.evbenor.mobilecorekmm.models.MeetingInfo
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.engineio.client.transports.WebSocket
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.AudioTrack

/**
 * Runs stubs/server in a process of its own and points the library's base and features URLs at it.
 */
class StubServer(vararg options: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("node", "stubs/server/server.js") + options)
        .redirectErrorStream(true).start()
    val url: String

    init {
        val line = process.inputStream.bufferedReader().readLine() ?: error("the stub server did not start")
        url = "http://127.0.0.1:${line.removePrefix("listening ")}/"
        System.setProperty("mobilecorekmm.baseUrl", url)
        System.setProperty("mobilecorekmm.featuresUrl", url + "features.json")
    }

    override fun close() {
        process.destroy()
    }
}

/**
 * What a fresh app process has: no meeting manager and no media handler yet. Closes the socket of
 * the meeting a previous test left.
 */
fun freshProcess() {
    for (name in listOf("_meetingManager", "_mediaSoupClientHandler", "_applicationContext")) {
        val field = DependencyProvider::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field.get(null) as? MeetingManager)?.socketConnectionManager?.closeSocket()
        field.set(null, null)
    }
}

/**
 * Runs the main looper until probe gives a value.
 */
fun <T : Any> awaitThat(what: String, timeoutMs: Long = 15_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(5)
    }
}

/**
 * Runs the main looper a while so that anything on its way arrives.
 */
fun settle(ms: Long = 300) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * What block prints on standard output.
 */
fun captureOut(block: () -> Unit): String {
    val standardOut = System.out
    val buffer = java.io.ByteArrayOutputStream()
    System.setOut(java.io.PrintStream(buffer, true))
    try {
        block()
    } finally {
        System.setOut(standardOut)
    }
    return buffer.toString()
}

/**
 * Listens to all three listeners and keeps each callback with copies of its arguments.
 */
class Recorder : DyteMeetingRoomEventsListener, DyteSelfEventsListener, DyteParticipantEventsListener {
    val events = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    /**
     * What the app does on onMeetingRoomJoined, as it is told.
     */
    var onJoined: () -> Unit = {}

    private fun add(name: String, vararg args: Any?) {
        events.add(name to args.map { if (it is List<*>) it.toList() else it })
    }

    fun named(name: String) = events.filter { it.first == name }.map { it.second }

    fun await(name: String, match: (List<Any?>) -> Boolean = { true }): List<Any?> =
        awaitThat(name) { named(name).firstOrNull(match) }

    override fun onMeetingRoomJoinStarted() = add("joinStarted")
    override fun onMeetingRoomJoined() = add("joined").also { onJoined() }
    override fun onMeetingRoomJoinFailed(exception: Exception) = add("joinFailed", exception)
    override fun onChatUpdates(newMessage: Boolean, message: List<DyteChatMessage>, messages: List<DyteChatMessage>) =
        add("chat", newMessage, message, messages)
    override fun onPollUpdates(newPoll: Boolean, polls: List<DytePoll>, updatedPoll: DytePoll?) =
        add("poll", newPoll, polls, updatedPoll)
    override fun onParticipantsUpdated(participants: DyteRoomParticiapants) =
        add("participants", participants.joinedParticipants, participants.waitlistedParticipants)
    override fun onParticipantJoin(participant: DyteParticipant) = add("participantJoin", participant)
    override fun onParticipantLeave(participant: DyteParticipant) = add("participantLeave", participant)
    override fun onParticipantUpdated(participant: DyteParticipant) = add("participantUpdated", participant)
    override fun onPermissionDenied() = add("permissionDenied")
    override fun onPermissionDeniedAlways() = add("permissionDeniedAlways")
    override fun onAudioUpdate(audioEnabled: Boolean) = add("selfAudio", audioEnabled)
    override fun onVideoUpdate(videoEnabled: Boolean) = add("selfVideo", videoEnabled)
    override fun audioUpdate(audioEnabled: Boolean, participant: DyteParticipant) = add("audio", audioEnabled, participant)
    override fun videoUpdate(videoEnabled: Boolean, participant: DyteParticipant) = add("video", videoEnabled, participant)
}

/**
 * Another app in the room: a plain socket.io client speaking the stub server's protocol. It acks
 * every push that asks for an ack.
 */
class Peer(server: StubServer, room: String, token: String) : AutoCloseable {
    val id = UUID.randomUUID().toString()
    val pushes = CopyOnWriteArrayList<JSONObject>()
    private val socket = IO.socket(
        "${server.url}?roomURL=$room&peerId=$id&authToken=$token",
        IO.Options().apply { transports = arrayOf(WebSocket.NAME) },
    )

    init {
        socket.on("event://server-simple-message") { args ->
            pushes.add(JSONObject(args[0].toString()))
            (args.lastOrNull() as? Ack)?.call()
        }
        socket.connect()
    }

    /**
     * Sends without asking for an ack: the server pushes its answer.
     */
    fun send(type: String, payload: JSONObject = JSONObject()) {
        socket.emit("event://send-message", JSONObject().put("type", type).put("payload", payload).toString())
    }

    fun request(type: String, payload: JSONObject = JSONObject()): JSONObject {
        val answer = CompletableFuture<JSONObject>()
        val message = JSONObject().put("type", type).put("payload", payload).toString()
        socket.emit("event://send-message", arrayOf(message), Ack { answer.complete(JSONObject(it[0].toString())) })
        return answer.get(10, TimeUnit.SECONDS).getJSONObject("payload")
    }

    /**
     * Joins with a receive transport, so that the server makes consumers for this peer.
     */
    fun join(): JSONObject {
        request("createWebRtcTransport", JSONObject().put("consuming", true))
        return request("joinRoom", JSONObject().put("displayName", "Peer"))
    }

    fun produce(kind: String): String {
        val transport = request("createWebRtcTransport", JSONObject().put("producing", true)).getString("id")
        val rtp = JSONObject().put("codecs", org.json.JSONArray())
        return request("produce", JSONObject().put("transportId", transport).put("kind", kind).put("rtpParameters", rtp))
            .getString("id")
    }

    fun awaitPush(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject = awaitThat(type) {
        pushes.firstOrNull { it.getString("type") == type && match(it.getJSONObject("payload")) }?.getJSONObject("payload")
    }

    override fun close() {
        socket.disconnect()
    }
}

/**
 * A test of the library in a room of its own stub server, joined as an app joins: the three
 * listeners set, then DyteAndroidClient.start.
 */
@RunWith(RobolectricTestRunner::class)
abstract class MeetingTest(private vararg val serverOptions: String) {
    lateinit var server: StubServer
    val recorder = Recorder()
    val client = DyteAndroidClient()
    private val peers = ArrayList<Peer>()

    @Before
    fun startServer() {
        freshProcess()
        server = StubServer(*serverOptions)
    }

    @After
    fun stopServer() {
        peers.forEach { it.close() }
        server.close()
    }

    fun peer(token: String = "token-ben") = Peer(server, ROOM, token).also { peers.add(it) }

    /**
     * allListeners false sets the room listener alone.
     */
    fun start(token: String = "token-ada", allListeners: Boolean = true) {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        client.setMeetingRoomEventsListener(recorder)
        if (allListeners) {
            client.setSelfEventsListener(recorder)
            client.setParticipantEventsListener(recorder)
        }
        client.start(
            AndroidMeetingInfo(MeetingInfo(ROOM, token), activity.application, activity.lifecycle, activity.supportFragmentManager)
        )
    }

    /**
     * The current user once its own tracks are set.
     */
    fun awaitSelf() = recorder.await("participantUpdated") { (it[0] as DyteParticipant).audioTrack is AudioTrack }[0] as DyteParticipant

    companion object {
        const val ROOM = "room-1"
    }
}

/*
 * STAND-IN for the io.dyte.mediasoup media client, a native mediasoup client that is not served
 * to this project. It keeps the call contract the library relies on and moves no media: a Device
 * loads the router's RTP capabilities and answers canProduce from their codecs; each transport
 * calls its listener's onConnect once, with its local DTLS parameters, before its first produce or
 * consume; produce hands the listener's onProduce the RTP parameters; consume gives an audio or
 * video track by kind; pause, resume, close and dispose change state, and a disposed transport
 * closes what it still carries and tells their listeners.
 */
package io.dyte.mediasoup

import android.content.Context
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.webrtc.AudioTrack
import org.webrtc.Logging
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoTrack

class MediasoupException(message: String) : Exception(message)

interface LogHandler {
    fun log(priority: Int, tag: String?, t: Throwable?, message: String?, vararg args: Any)
}

object MediasoupClient {
    private var logHandler: LogHandler? = null

    /**
     * Only keeps the log handler and logs once. The other arguments are ignored and no native
     * library is loaded, whereas the real client loads its native library and sets up WebRTC from
     * them.
     */
    fun initialize(
        context: Context,
        logHandler: LogHandler,
        enableWebRtcLogging: Boolean,
        fieldTrials: String?,
        severity: Logging.Severity,
        nativeLibrary: String,
    ) {
        this.logHandler = logHandler
        log("initialized")
    }

    internal fun log(message: String) = logHandler?.log(android.util.Log.DEBUG, "mediasoup", null, message)
}

class Device(peerConnectionFactory: PeerConnectionFactory?) {
    private var codecs: List<JsonObject>? = null

    val loaded: Boolean
        get() = codecs != null

    fun load(routerRtpCapabilities: String) {
        if (loaded) throw MediasoupException("already loaded")
        val capabilities = Json.parseToJsonElement(routerRtpCapabilities).jsonObject
        codecs = capabilities["codecs"]?.jsonArray?.map { it.jsonObject }
            ?: throw MediasoupException("missing codecs in the router RTP capabilities")
    }

    fun canProduce(kind: String): Boolean = codecsOf(kind).isNotEmpty()

    internal fun codecsOf(kind: String): List<JsonObject> =
        (codecs ?: throw MediasoupException("not loaded")).filter { it["kind"]?.jsonPrimitive?.content == kind }

    /**
     * The ICE, DTLS, SCTP and RTC arguments are ignored here and no peer connection is made. The
     * real client builds its transport from them.
     */
    fun createSendTransport(
        listener: SendTransport.Listener,
        id: String,
        iceParameters: String,
        iceCandidates: String,
        dtlsParameters: String,
        sctpParameters: String? = null,
        rtcConfig: PeerConnection.RTCConfiguration? = null,
    ) = SendTransport(this, listener, id)

    fun createRecvTransport(
        listener: RecvTransport.Listener,
        id: String,
        iceParameters: String,
        iceCandidates: String,
        dtlsParameters: String,
        sctpParameters: String? = null,
        rtcConfig: PeerConnection.RTCConfiguration? = null,
    ) = RecvTransport(listener, id)

    fun dispose() {
        codecs = null
    }
}

abstract class Transport internal constructor(private val listener: Listener, val id: String) {
    interface Listener {
        fun onConnect(transport: Transport, dtlsParameters: String)
        fun onConnectionStateChange(transport: Transport, newState: String)
    }

    private var connected = false
    private var disposed = false
    private val carried = ArrayList<() -> Unit>()

    /**
     * closeOnDispose runs when the transport is disposed, for each producer or consumer it made.
     */
    internal fun carry(closeOnDispose: () -> Unit) {
        carried.add(closeOnDispose)
    }

    /**
     * Connects on first use: hands the listener this side's DTLS parameters.
     */
    internal fun connectOnce() {
        if (disposed) throw MediasoupException("transport disposed")
        if (connected) return
        connected = true
        val fingerprint = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString(":") { "%02X".format(it) }
        val dtlsParameters = buildJsonObject {
            put("role", "client")
            put("fingerprints", buildJsonArray {
                add(buildJsonObject {
                    put("algorithm", "sha-256")
                    put("value", fingerprint)
                })
            })
        }
        listener.onConnect(this, dtlsParameters.toString())
        listener.onConnectionStateChange(this, "connected")
    }

    fun dispose() {
        disposed = true
        carried.forEach { it() }
        if (connected) listener.onConnectionStateChange(this, "closed")
    }
}

class SendTransport internal constructor(
    private val device: Device,
    private val listener: Listener,
    id: String,
) : Transport(listener, id) {
    interface Listener : Transport.Listener {
        fun onProduce(transport: Transport, kind: String, rtpParameters: String, appData: String?): String
        fun onProduceData(
            transport: Transport,
            sctpStreamParameters: String,
            label: String,
            protocol: String,
            appData: String?,
        ): String
    }

    /**
     * Sends the track with the router's codecs of its kind, after onProduce has told the server.
     */
    fun produce(
        listener: Producer.Listener,
        track: MediaStreamTrack,
        encodings: List<Any>,
        codecOptions: String?,
        appData: String?,
    ): Producer {
        val kind = track.kind
        val codecs = device.codecsOf(kind)
        if (codecs.isEmpty()) throw MediasoupException("cannot produce $kind")
        connectOnce()
        val rtpParameters = buildJsonObject {
            put("mid", kind)
            put("codecs", JsonArray(codecs))
            put("encodings", buildJsonArray {
                add(buildJsonObject { put("ssrc", JsonPrimitive(SecureRandom().nextInt(Int.MAX_VALUE))) })
            })
        }
        // The id that onProduce returns is dropped, and the Producer carries no id or track. In
        // the real client that returned id becomes the producer's id.
        this.listener.onProduce(this, kind, rtpParameters.toString(), appData)
        return Producer().also { producer ->
            carry {
                if (!producer.closed) {
                    producer.close()
                    listener.onTransportClose(producer)
                }
            }
        }
    }
}

class RecvTransport internal constructor(listener: Listener, id: String) : Transport(listener, id) {
    interface Listener : Transport.Listener

    /**
     * rtpParameters is ignored and the track carries no media. The real client applies the
     * parameters to its receiving peer connection.
     */
    fun consume(
        listener: Consumer.Listener,
        id: String,
        producerId: String,
        kind: String,
        rtpParameters: String,
        appData: String?,
    ): Consumer {
        connectOnce()
        val track = when (kind) {
            "audio" -> AudioTrack(id)
            "video" -> VideoTrack(id)
            else -> throw MediasoupException("invalid kind $kind")
        }
        MediasoupClient.log("consume $kind $id of producer $producerId")
        return Consumer(track, appData).also { consumer ->
            carry {
                if (!consumer.closed) {
                    consumer.close()
                    listener.onTransportClose(consumer)
                }
            }
        }
    }
}

class Producer internal constructor() {
    interface Listener {
        fun onTransportClose(producer: Producer)
    }

    internal var paused = false
        private set
    internal var closed = false
        private set

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    fun close() {
        closed = true
    }
}

class Consumer internal constructor(val track: MediaStreamTrack, val appData: String?) {
    interface Listener {
        fun onTransportClose(consumer: Consumer)
    }

    internal var paused = true
        private set
    internal var closed = false
        private set

    fun resume() {
        paused = false
    }

    fun close() {
        closed = true
    }
}

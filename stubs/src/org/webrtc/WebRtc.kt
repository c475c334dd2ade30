/*
 * STAND-IN for the WebRTC engine (org.webrtc). The served Android build of WebRTC runs native code
 * that loads only on Android devices, so this plain replacement lets the library run on the JVM and
 * under Robolectric. It holds only the members the project calls. It captures, encodes and renders
 * nothing: tracks keep their enabled state and their sinks, a disposed track refuses further use,
 * and the device offers a front and a back camera.
 */
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

open class MediaStreamTrack(private val id: String, internal val kind: String) {
    private var enabled = true
    private var disposed = false

    private fun checkTrackExists() = check(!disposed) { "MediaStreamTrack $id has been disposed." }

    fun enabled(): Boolean = enabled.also { checkTrackExists() }

    /**
     * Always returns true here. In WebRTC the result comes from the native track.
     */
    fun setEnabled(enable: Boolean): Boolean {
        checkTrackExists()
        enabled = enable
        return true
    }

    open fun dispose() {
        checkTrackExists()
        disposed = true
    }
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack(id: String) : MediaStreamTrack(id, "video") {
    val sinks = LinkedHashSet<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.add(sink)
    }

    override fun dispose() {
        super.dispose()
        sinks.clear()
    }
}

interface VideoSink

interface CapturerObserver

class MediaConstraints

class AudioSource

class VideoSource(isScreencast: Boolean) {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder(context: Context) {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    companion object {
        private var initialized = false

        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        fun builder() = Builder()
    }
}

class PeerConnection private constructor() {
    class IceServer(uri: String, username: String?, password: String?)

    class RTCConfiguration(iceServers: List<IceServer>)
}

interface EglBase {
    val eglBaseContext: Context

    interface Context

    companion object {
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
        }
    }
}

class SurfaceTextureHelper private constructor() {
    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

class Camera2Enumerator(context: Context) {
    /**
     * Always the same back and front names, whatever the device has. The WebRTC enumerator lists
     * the device's actual cameras.
     */
    val deviceNames: Array<String> = arrayOf(BACK, FRONT)

    fun isFrontFacing(deviceName: String) = deviceName == FRONT

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?) =
        CameraVideoCapturer(this, deviceName)

    private companion object {
        const val BACK = "camera back"
        const val FRONT = "camera front"
    }
}

class CameraVideoCapturer internal constructor(
    private val enumerator: Camera2Enumerator,
    private var deviceName: String,
) {
    interface CameraEventsHandler

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String?)
    }

    private var capturing = false
    val isScreencast = false

    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) {}

    /**
     * Only sets a flag. The real capturer opens the camera and delivers frames to its observer.
     */
    fun startCapture(width: Int, height: Int, framerate: Int) {
        capturing = true
    }

    /**
     * Turns to the next camera of the device, and tells the handler which way the new one faces.
     */
    fun switchCamera(switchEventsHandler: CameraSwitchHandler?) {
        if (!capturing) {
            switchEventsHandler?.onCameraSwitchError("Camera switch: capture is not running")
            return
        }
        val names = enumerator.deviceNames
        deviceName = names[(names.indexOf(deviceName) + 1) % names.size]
        switchEventsHandler?.onCameraSwitchDone(enumerator.isFrontFacing(deviceName))
    }
}

class RendererCommon private constructor() {
    interface RendererEvents
}

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), VideoSink {

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
}

class Logging private constructor() {
    enum class Severity { LS_VERBOSE }
}

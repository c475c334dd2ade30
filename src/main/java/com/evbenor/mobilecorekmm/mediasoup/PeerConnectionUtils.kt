package com.evbenor.mobilecorekmm.mediasoup

import android.content.Context
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/**
 * Makes the local microphone and camera tracks. One factory serves every track; the camera
 * capturer of the last video track is the one switchCam turns.
 */
class PeerConnectionUtils {

    companion object {
        private val eglBase: EglBase by lazy { EglBase.create() }

        /**
         * The EGL context that capture and every renderer share.
         */
        val eglContext: EglBase.Context
            get() = eglBase.eglBaseContext
    }

    private var factory: PeerConnectionFactory? = null
    private var camCapturer: CameraVideoCapturer? = null

    private fun getFactory(context: Context): PeerConnectionFactory {
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )
        return PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
    }

    fun createAudioTrack(context: Context, id: String): AudioTrack {
        val factory = getFactory(context)
        return factory.createAudioTrack(id, factory.createAudioSource(MediaConstraints()))
    }

    /**
     * Captures from the front camera when there is one, else from the first camera.
     */
    fun createVideoTrack(context: Context, id: String): VideoTrack {
        val factory = getFactory(context)
        val enumerator = Camera2Enumerator(context)
        val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.first()
        val capturer = enumerator.createCapturer(deviceName, null)
        val source = factory.createVideoSource(capturer.isScreencast)
        capturer.initialize(
            SurfaceTextureHelper.create("CaptureThread", eglContext), context, source.capturerObserver
        )
        capturer.startCapture(640, 480, 30)
        camCapturer = capturer
        return factory.createVideoTrack(id, source)
    }

    fun switchCam(switchHandler: CameraVideoCapturer.CameraSwitchHandler) {
        camCapturer?.switchCamera(switchHandler)
    }
}

/*
 * Shows one participant's video with mic, camera and name indicators from the view_me layout.
 * Every constructor runs init, which inflates the layout, binds the child views and initializes
 * the SurfaceViewRenderer with the shared EGL context from PeerConnectionUtils. render then adds
 * that renderer as a sink of the participant's WebRTC track and refreshes the indicators.
 */
package com.evbenor.mobilecorekmm.mediasoup.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.evbenor.mobilecorekmm.R
import com.evbenor.mobilecorekmm.mediasoup.PeerConnectionUtils
import com.evbenor.mobilecorekmm.models.DyteParticipant

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@ExperimentalSerializationApi
@DelicateCoroutinesApi
class MeView : FrameLayout, VideoRenderer {

    private lateinit var videoRenderer: SurfaceViewRenderer
    private lateinit var ivMic: ImageView
    private lateinit var ivCamera: ImageView
    private lateinit var tvName: TextView


    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    /**
     * Inflated with attachToRoot false and then added explicitly, so the returned view is the
     * layout root and the lookups below search it. The renderer is initialized here, before render
     * can add it as a sink; the null argument means no renderer events listener.
     */
    private fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_me, this, false)
        addView(view)
        videoRenderer = view.findViewById(R.id.video_renderer)
        videoRenderer.init(PeerConnectionUtils.eglContext, null)
        ivMic = view.findViewById(R.id.ivMic)
        ivCamera = view.findViewById(R.id.ivVideo)
        tvName = view.findViewById(R.id.tvName)
    }

    override fun render(dyteParticipant: DyteParticipant) {
        // Only a VideoTrack can take the renderer as a sink. Any other value, including null,
        // leaves the video, icons and name unchanged, because refresh runs only inside this
        // branch.
        if (dyteParticipant.videoTrack is VideoTrack){

            val videoTrack = dyteParticipant.videoTrack as VideoTrack

            videoTrack.addSink(videoRenderer)
            videoRenderer.visibility = VISIBLE

            refresh(dyteParticipant)
        }
    }

    /**
     * Each icon is picked from one boolean flag, and the name is copied as is.
     */
    private fun refresh(participant : DyteParticipant){
        if (participant.audioEnabled){
            ivMic.setImageResource(R.drawable.ic_baseline_mic_24)
        } else {
            ivMic.setImageResource(R.drawable.ic_baseline_mic_off_24)
        }

        if (participant.videoEnabled){
            ivCamera.setImageResource(R.drawable.ic_baseline_videocam_24)
        } else {
            ivCamera.setImageResource(R.drawable.ic_baseline_videocam_off_24)
        }

        tvName.text = participant.displayName
    }
}

/*
 * Renders a participant into MeView twice and reads back the renderer, the name text and the mic
 * and camera icons. The first render passes an empty string instead of a track; the second passes
 * a real VideoTrack.
 */
package com.evbenor.mobilecorekmm

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evbenor.mobilecorekmm.mediasoup.view.MeView
import com.evbenor.mobilecorekmm.models.DyteParticipant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@RunWith(RobolectricTestRunner::class)
class MeViewTest {

    /**
     * Only the video track and the audio flag vary; a non-track such as an empty string gives a
     * participant without video.
     */
    private fun participant(videoTrack: Any, audioEnabled: Boolean) =
        DyteParticipant("p1", "u1", "Ada", null, false, "c1", "", "", videoTrack, "", "", audioEnabled, true)

    /**
     * Gives the resource id the ImageView's drawable was created from, so icons compare by
     * resource.
     */
    private fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun rendersTheVideoTheMediaStateAndTheName() {
        val view = MeView(Robolectric.buildActivity(Activity::class.java).setup().get())
        val renderer = view.findViewById<SurfaceViewRenderer>(R.id.video_renderer)
        val name = view.findViewById<TextView>(R.id.tvName)

        // Without a VideoTrack the renderer is hidden and the name stays empty, though the
        // participant has one.
        view.render(participant(videoTrack = "", audioEnabled = true))
        assertEquals(View.GONE, renderer.visibility)
        assertEquals("", name.text.toString())

        val track = VideoTrack("v1")
        view.render(participant(track, audioEnabled = false))
        // The renderer must become a sink of the track and turn visible. The mic-off icon must
        // show for disabled audio, and the name must appear.
        assertTrue(renderer in track.sinks)
        assertEquals(View.VISIBLE, renderer.visibility)
        assertEquals(R.drawable.ic_baseline_mic_off_24, view.icon(R.id.ivMic))
        assertEquals(R.drawable.ic_baseline_videocam_24, view.icon(R.id.ivVideo))
        assertEquals("Ada", name.text.toString())
    }
}

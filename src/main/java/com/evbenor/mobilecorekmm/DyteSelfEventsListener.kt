/*
 * Callbacks for the local user's audio, video and screen-share toggles, all with empty defaults.
 */
package com.evbenor.mobilecorekmm

public interface DyteSelfEventsListener {

    fun onAudioUpdate(audioEnabled: Boolean) {}

    fun onVideoUpdate(videoEnabled: Boolean) {}

    fun onScreenShareUpdate(screenShareEnabled: Boolean) {}

}

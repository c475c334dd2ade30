/*
 * Pairs each room view type with a lowercase, underscore-separated display name string.
 */
package com.evbenor.mobilecorekmm.models

enum class DyteRoomViewType(val displayName: String) {
    WEBINAR("webinar"),
    GROUP_CALL("group_call"),
    AUDIO_ROOM("audio_room")
}

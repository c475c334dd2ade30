package com.evbenor.mobilecorekmm.models

/**
 * An audio output; name is the platform's device id as text, label its product name.
 */
data class DyteAudioDevice(
    val name: String,
    val label: String,
    val type: AudioDeviceType,
    val id: Int
)

enum class AudioDeviceType {
    SPEAKER,
    BLUETOOTH,
    WIRED,
    EAR_PIECE,
    UNKNOWN
}

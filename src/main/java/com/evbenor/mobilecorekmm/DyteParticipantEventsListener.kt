/*
 * Callback interface for a participant's audio, video and screen-share state changes, which
 * DyteMobileClient passes to MeetingManager. Empty default bodies let implementers override only
 * the events they need.
 */
package com.evbenor.mobilecorekmm

import com.evbenor.mobilecorekmm.models.DyteParticipant
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
@DelicateCoroutinesApi
public interface DyteParticipantEventsListener {

    fun audioUpdate(
        audioEnabled: Boolean,
        participant: DyteParticipant,
    ) {}

    fun videoUpdate(
        videoEnabled: Boolean,
        participant: DyteParticipant,
    ) {}

    fun screenShareUpdate(
        screenShareEnabled: Boolean,
        participant: DyteParticipant,
    ) {}

}

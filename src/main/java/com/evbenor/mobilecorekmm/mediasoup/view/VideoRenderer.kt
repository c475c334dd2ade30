/*
 * Contract for views that draw a DyteParticipant; MeView implements it by sinking the video track.
 */
package com.evbenor.mobilecorekmm.mediasoup.view

import com.evbenor.mobilecorekmm.models.DyteParticipant

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
@DelicateCoroutinesApi
interface VideoRenderer {
    fun render(dyteParticipant: DyteParticipant)
}

/*
 * Wraps four private participant lists and exposes only the joined and waitlisted ones, typed as
 * read-only List.
 */
package com.evbenor.mobilecorekmm.models

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
@DelicateCoroutinesApi
data class DyteRoomParticiapants(
    private val waitlisted: ArrayList<DyteParticipant>,
    private val joined: ArrayList<DyteParticipant>,
    private val active: ArrayList<DyteParticipant>,
    private val pinned: ArrayList<DyteParticipant>
) {
    /**
     * This refers to the same ArrayList rather than a copy, so later changes to that list show
     * here; active and pinned have no accessor.
     */
    val joinedParticipants: List<DyteParticipant> = joined
    val waitlistedParticipants: List<DyteParticipant> = waitlisted

}

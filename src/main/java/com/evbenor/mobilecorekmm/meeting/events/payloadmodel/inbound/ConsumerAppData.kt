/*
 * Serializable inbound payload carrying a required peer id and an optional screen-share flag.
 */
package com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@ExperimentalSerializationApi
@Serializable
data class ConsumerAppData(
    @JsonNames("screenShare")
    val screenShare: Boolean? = false,

    @OptIn(ExperimentalSerializationApi::class)
    @JsonNames("peerId")
    val peerId: String
) {
}

/*
 * Holds the raw string arguments of the latest video produce call.
 */
package com.evbenor.mobilecorekmm.meeting

data class ProduceData(
    val transportId: String?,
    val kind: String?,
    val rtpParameters: String?,
    val appData: String?,
)

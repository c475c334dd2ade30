/*
 * Declares native hooks for media production and WebRTC transport connect events.
 */
package com.evbenor.mobilecorekmm.meeting

interface NativeEventBridge {
    fun getProduceData(): ProduceData
    suspend fun produce(transportId: String?, kind: String?, rtpParameters: String?, appData: String?): String

    fun sendConnectWebRtcTransportEvent(transportId: String, dtlsParameters: String)
}

/*
 * Declares media operations: loading router capabilities, creating and connecting receive and send
 * transports, handling and resuming consumers, and muting or unmuting local audio and video.
 * Transport and RTP parameters arrive as strings. The connect and consumer calls report completion
 * through onDone callbacks rather than return values.
 */
package com.evbenor.mobilecorekmm.mediasoup

import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.ConsumerAppData
import com.evbenor.mobilecorekmm.network.models.IceServerData
import kotlinx.serialization.ExperimentalSerializationApi

@ExperimentalSerializationApi
interface MediaSoupClientHandler {
    fun init()
    fun loadRouterRtpCapabilities(routerRtpCapabilitiesString: String)
    fun createWebRtcTransportRecv(
        id: String,
        iceParameters: String,
        iceCandidates: String,
        dtlsParameters: String,
        iceServers: List<IceServerData>
    )

    fun createWebRtcTransportProd(
        id: String,
        iceParameters: String,
        iceCandidates: String,
        dtlsParameters: String,
        iceServers: List<IceServerData>
    )

    fun handleNewConsumer(
        id: String,
        producerId: String,
        kind: String,
        rtpParameters: String,
        appData: String,
        onDone: () -> Unit
    )

    /**
     * The Any types here and in getSelfTrack and getPreviewCameraTrack mean that callers must know
     * the concrete types the implementation returns before casting.
     */
    fun resumeConsumer(id: String): Pair<Boolean, Any>
    fun getSelfTrack(): Pair<Any, Any>

    fun connectTransport(id: String, producing: Boolean, onDone: () -> Unit)
    fun muteSelfAudio(): Boolean
    fun unmuteSelfAudio(): Boolean
    fun getVideoProducerId(): String
    fun setVideoProducerId(producerId: String)
    fun muteSelfVideo(): Boolean
    fun unmuteSelfVideo(): Boolean
    fun getAppDataFromConsumerId(consumerId: String): ConsumerAppData?

    fun onBluetoothDeviceConnected(deviceName: String)

    fun leaveCall()
    fun getPreviewCameraTrack(): Any
    fun switchCamera()
}

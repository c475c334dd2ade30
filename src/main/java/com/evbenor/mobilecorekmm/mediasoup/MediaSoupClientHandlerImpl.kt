/*
 * Carries a meeting's media through a mediasoup client on Android. It loads the router's RTP
 * capabilities into a Device, builds one receive and one send transport from server-supplied
 * parameters, turns remote producers into Consumers kept in a map by id, and publishes the local
 * camera and microphone as Producers. Transport listeners call the meeting's native event bridge,
 * which relays DTLS connect requests and asks the server for producer ids. Calls must follow the
 * order init, loadRouterRtpCapabilities, both transport creations, then connectTransport and
 * consumer handling, because the lateinit fields throw if read before they are set. leaveCall
 * closes producers, then disposes tracks, transports and the device.
 */
package com.evbenor.mobilecorekmm.mediasoup

import android.util.Log
import com.evbenor.mobilecorekmm.Utils
import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.ConsumerAppData
import com.evbenor.mobilecorekmm.network.BaseApiService
import com.evbenor.mobilecorekmm.network.models.IceServerData
import io.dyte.mediasoup.Consumer
import io.dyte.mediasoup.Device
import io.dyte.mediasoup.LogHandler
import io.dyte.mediasoup.MediasoupClient
import io.dyte.mediasoup.MediasoupException
import io.dyte.mediasoup.Producer
import io.dyte.mediasoup.RecvTransport
import io.dyte.mediasoup.SendTransport
import io.dyte.mediasoup.Transport
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ExperimentalSerializationApi
import org.webrtc.AudioTrack
import org.webrtc.Logging
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

@ExperimentalSerializationApi
@DelicateCoroutinesApi
class MediaSoupClientHandlerImpl : MediaSoupClientHandler   {

    /**
     * Set only by createWebRtcTransportProd; both enable methods produce on it.
     */
    private lateinit var sendTransport: SendTransport
    private lateinit var receiveTransport: RecvTransport
    private var micProducer: Producer? = null
    private var cameraProducer: Producer? = null
    /**
     * Keyed by the consumer id from the server; a repeated id overwrites the earlier entry.
     */
    private val consumers = HashMap<String, Consumer>()
    private lateinit var mediaSoupDevice: Device
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    private val peerConnectionUtils = PeerConnectionUtils()
    /**
     * Set by onProduce when the kind is "video", or by setVideoProducerId; getVideoProducerId
     * throws while it is still null.
     */
    private var videoProducerId : String? = null

    override fun init() {

        // The handler forwards each native log line to Android's verbose log and to Utils, with
        // the minimum severity set to verbose.
        MediasoupClient.initialize(
            DependencyProvider.applicationContext,
            object : LogHandler {
                override fun log(
                    priority: Int,
                    tag: String?,
                    t: Throwable?,
                    message: String?,
                    vararg args: Any
                ) {
                    // A null message goes to logcat as an empty string but is not passed to Utils.
                    Log.v("DC-MediaSoup",message ?: "")
                    message?.let { Utils.printMediaSoupLog(it) }
                }
            },
            false,
            null,
            Logging.Severity.LS_VERBOSE,
            "mediasoupclient_so"
        )
    }

    override fun loadRouterRtpCapabilities(routerRtpCapabilitiesString: String) {
        Utils.printLog("loadRouterRtpCapabilities " + Thread.currentThread().name)
        // A new Device replaces any earlier one on every call; it must be loaded before either
        // transport is created, and the enable methods return early while it is not loaded.
        mediaSoupDevice = Device(null)
        mediaSoupDevice.load(routerRtpCapabilitiesString)
    }


    /**
     * Only the receive transport uses this listener, so onConnect here reports that transport's
     * id.
     */
    private val recvTransportListener : RecvTransport.Listener = object : RecvTransport.Listener {
        override fun onConnect(transport: Transport, dtlsParameters: String) {
            Utils.printLog("onConnect recvTransportListener")
            // Hands the transport id and local DTLS parameters to the server through the event
            // bridge.
            DependencyProvider.meetingManager.nativeEventBridge.sendConnectWebRtcTransportEvent(transport.id,dtlsParameters)
        }

        override fun onConnectionStateChange(transport: Transport, newState: String) {
            Utils.printLog("onConnectionStateChange recvTransportListener $newState")
        }


    }

    /**
     * For example, with three servers of which one has a blank username, the RTC configuration
     * gets two entries.
     */
    override fun createWebRtcTransportRecv(id: String, iceParameters: String, iceCandidates: String, dtlsParameters: String, iceServers: List<IceServerData>) {
        val iceServersList = ArrayList<PeerConnection.IceServer>()
        // only ice servers that come with a username are used
        iceServers.filter {
            !it.username.isNullOrBlank()
        }.forEach {
            iceServersList.add(PeerConnection.IceServer(it.url , it.username , it.credential))
        }
        // Replaces receiveTransport; if the device is not loaded yet, creation fails.
        receiveTransport = mediaSoupDevice.createRecvTransport(recvTransportListener,id , iceParameters,  iceCandidates, dtlsParameters, null  , PeerConnection.RTCConfiguration(iceServersList)
        )
    }

    private val sendTransportListener : SendTransport.Listener = object : SendTransport.Listener {
        override fun onConnect(transport: Transport, dtlsParameters: String) {
            Utils.printLog("onConnect sendTransportListener")
            DependencyProvider.meetingManager.nativeEventBridge.sendConnectWebRtcTransportEvent(transport.id,dtlsParameters)
        }

        override fun onConnectionStateChange(transport: Transport, newState: String) {
            Utils.printLog("MSCH onConnectionStateChange sendTransportListener $newState")
        }

        // The send transport calls this while produce() runs. runBlocking holds that calling
        // thread until the bridge's produce returns the server's id.
        override fun onProduce(
            transport: Transport,
            kind: String,
            rtpParameters: String,
            appData: String?,
        ): String {
            var producerId = ""
            // The transport takes the returned id as its producer id, so the server is asked first.
            runBlocking {
                producerId = DependencyProvider.meetingManager.nativeEventBridge.produce(
                    transport.id,
                    kind,
                    rtpParameters,
                    appData
                )
                // Only video ids are kept, so getVideoProducerId always reports the camera
                // producer; audio producer ids are returned but not stored.
                if(kind == "video"){
                    videoProducerId = producerId
                }
            }
            return producerId
        }

        override fun onProduceData(
            transport: Transport,
            sctpStreamParameters: String,
            label: String,
            protocol: String,
            appData: String?,
        ): String {
            Utils.printLog("onProduceData")
            return ""
        }
    }

    override fun createWebRtcTransportProd(id: String, iceParameters: String, iceCandidates: String, dtlsParameters: String, iceServers: List<IceServerData>) {
        Utils.printLog("createWebRtcTransportProd " + Thread.currentThread().name + " " + id)

        val iceServersList = ArrayList<PeerConnection.IceServer>()
        // only ice servers that come with a username are used
        iceServers.filter {
            !it.username.isNullOrBlank()
        }.forEach {
            iceServersList.add(PeerConnection.IceServer(it.url , it.username , it.credential))
        }

        // Remaining optional parameters keep their defaults; only the ICE server list is supplied
        // through rtcConfig.
        sendTransport = mediaSoupDevice.createSendTransport(sendTransportListener, id, iceParameters, iceCandidates, dtlsParameters,
           rtcConfig = PeerConnection.RTCConfiguration(iceServersList) )
    }

    private val consumerListener : Consumer.Listener = object : Consumer.Listener {
        override fun onTransportClose(consumer: Consumer) {
            Utils.printLog("onTransportClose")
        }
    }

    override fun handleNewConsumer(
        id: String,
        producerId: String,
        kind: String,
        rtpParameters: String,
        appData: String,
        onDone: () -> Unit
    ) {
        // Needs receiveTransport to exist. onDone runs synchronously once the consumer is stored,
        // so resumeConsumer can be called from it.
        val consumer = receiveTransport.consume(consumerListener , id, producerId, kind, rtpParameters, appData)
        consumers[id] = consumer
        onDone()
    }

    override fun resumeConsumer(id: String) : Pair<Boolean , MediaStreamTrack> {
        // requireNotNull throws IllegalArgumentException when no consumer was stored under this
        // id.
        val consumer = requireNotNull(consumers[id])
        consumer.resume()
        // The first value is true for an audio track and false for any other track kind, such as
        // video.
        val isAudioTrack = consumer.track is AudioTrack
        return Pair(isAudioTrack, consumer.track)
    }

    /**
     * Only a true producing flag does anything: the camera is enabled before the microphone and
     * then onDone runs. Each enable blocks in onProduce until the server answers. A false flag
     * leaves onDone uncalled.
     */
    override fun connectTransport(id: String, producing: Boolean , onDone: () -> Unit) {
        Utils.printLog("connectTransport $producing")
        if(producing){
            enableCamImpl()
            enableMicImpl()
            onDone()
        }
    }

    /**
     * Returns null for an unknown consumer or one without appData; otherwise the JSON is decoded,
     * and decoding errors propagate to the caller.
     */
    override fun getAppDataFromConsumerId(consumerId: String): ConsumerAppData? {
        val consumer = consumers[consumerId]
        val appdata = consumer?.appData
        return if(appdata == null){
            null
        }else{
            BaseApiService.json.decodeFromString(ConsumerAppData.serializer(), appdata)
        }
    }

    private val produceListener : Producer.Listener = object : Producer.Listener {
        override fun onTransportClose(producer: Producer) {
            Utils.printLog("onTransportClose produceListener")
        }
    }

    /**
     * Returns early when a camera producer already exists, the device is not loaded, or it cannot
     * produce video. The track is created once and reused. A MediasoupException disables the track
     * and leaves cameraProducer null, so a later call tries again with the same track.
     */
    private fun enableCamImpl() {
        try {
            if (cameraProducer != null) {
                return
            }

            if (!mediaSoupDevice.loaded) {
                return
            }

            if (!mediaSoupDevice.canProduce("video")) {
                return
            }

            if(localVideoTrack == null){
                localVideoTrack = peerConnectionUtils.createVideoTrack(DependencyProvider.applicationContext,"cam")
                localVideoTrack?.setEnabled(true)
            }

            // The producer's app data is this ConsumerAppData encoded as JSON with the shared
            // serializer.
            val data = ConsumerAppData(false , "")
            cameraProducer = sendTransport.produce(
                produceListener, localVideoTrack!! ,emptyList() ,null , BaseApiService.json.encodeToString(
                    ConsumerAppData.serializer(), data))
        } catch (e: MediasoupException) {
            e.printStackTrace()
            localVideoTrack?.setEnabled(false)
        }
    }

    /**
     * Follows the same steps as enableCamImpl for audio, using the "mic" track and micProducer.
     */
    private fun enableMicImpl() {
        try {
            if (micProducer != null) {
                return
            }

            if (!mediaSoupDevice.loaded) {
                return
            }

            if (!mediaSoupDevice.canProduce("audio")) {
                return
            }

            if(localAudioTrack == null){
                localAudioTrack = peerConnectionUtils.createAudioTrack(DependencyProvider.applicationContext,"mic")
                localAudioTrack?.setEnabled(true)
            }

            val data = ConsumerAppData(false , "")
            micProducer = sendTransport.produce(
                produceListener, localAudioTrack!! ,emptyList() ,null , BaseApiService.json.encodeToString(
                    ConsumerAppData.serializer(), data))
        } catch (e: MediasoupException) {
            e.printStackTrace()
            localAudioTrack?.setEnabled(false)
        }
    }

    /**
     * Returns the result of setEnabled, or false when no local audio track exists yet. The mic
     * producer is not paused; only the track is disabled.
     */
    override fun muteSelfAudio(): Boolean {
        return localAudioTrack?.setEnabled(false) ?: false
    }

    override fun unmuteSelfAudio(): Boolean {
        return localAudioTrack?.setEnabled(true) ?: false
    }

    /**
     * Unlike audio, video muting also pauses the producer. It returns true even when neither the
     * producer nor the track exists.
     */
    override fun muteSelfVideo(): Boolean {
        cameraProducer?.pause()
        localVideoTrack?.setEnabled(false)
        return true
    }

    override fun unmuteSelfVideo(): Boolean {
        cameraProducer?.resume()
        localVideoTrack?.setEnabled(true)
        return true
    }

    /**
     * Throws IllegalArgumentException until a video producer id has been recorded.
     */
    override fun getVideoProducerId(): String {
        return requireNotNull(videoProducerId)
    }

    override fun setVideoProducerId(producerId: String) {
        videoProducerId = producerId
    }

    override fun onBluetoothDeviceConnected(deviceName: String) {
    }

    /**
     * Producers are closed before the tracks they send are disposed, and the transports are
     * disposed before the device that created them.
     */
    override fun leaveCall() {
        cameraProducer?.close()
        micProducer?.close()
        localVideoTrack?.dispose()
        localAudioTrack?.dispose()
        sendTransport.dispose()
        receiveTransport.dispose()
        mediaSoupDevice.dispose()
    }

    /**
     * Both tracks exist only after enableCamImpl and enableMicImpl have created them; until then
     * requireNotNull throws.
     */
    override fun getSelfTrack(): Pair<Any, Any> {
        return Pair(requireNotNull(localAudioTrack), requireNotNull(localVideoTrack))
    }

    /**
     * A fresh enabled track is built on every call and is not stored in localVideoTrack, so
     * leaveCall does not dispose it and the caller owns it.
     */
    override fun getPreviewCameraTrack(): Any {
        val track =  peerConnectionUtils.createVideoTrack(DependencyProvider.applicationContext,"cam")
        track.setEnabled(true)
        return track
    }

    /**
     * The outcome of the switch is only logged; callers get no success or error signal.
     */
    override fun switchCamera() {
        peerConnectionUtils.switchCam(object : org.webrtc.CameraVideoCapturer.CameraSwitchHandler{
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
               Utils.printLog("onCameraSwitchDone $isFrontCamera")
            }

            override fun onCameraSwitchError(errorDescription: String?) {
                Utils.printLog("onCameraSwitchError $errorDescription")
            }

        })
    }


}

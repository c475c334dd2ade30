/*
 * Turns native WebRTC calls into JSON payloads sent through the meeting socket connection manager.
 * Each public method refreshes the manager, builds a JsonElement map and passes it to a private
 * helper. Connecting a transport does not wait for a reply, while produce suspends for the server
 * reply and returns the producer id. The arguments of the last video produce are cached for
 * getProduceData.
 */
package com.evbenor.mobilecorekmm.meeting

import com.evbenor.mobilecorekmm.Utils
import com.evbenor.mobilecorekmm.dependency.DependencyProvider
import com.evbenor.mobilecorekmm.meeting.events.OutboundMeetingEventType
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.OutboundMeetingEvents
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.ServerMeetingEventResponseModel
import com.evbenor.mobilecorekmm.meeting.events.payloadmodel.inbound.WebSocketProducerConnectModel
import com.evbenor.mobilecorekmm.network.BaseApiService
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@ExperimentalSerializationApi
@DelicateCoroutinesApi
class NativeEventBridgeImpl : NativeEventBridge {

    /**
     * Reuses the network layer's Json configuration to parse the JSON strings passed in from the
     * native side.
     */
    private val jsonParser: Json = BaseApiService.json
    private lateinit var socketConnectionManager: MeetingSocketConnectionManager
    /**
     * Set only by a video produce call, so calling getProduceData before one throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var produceData: ProduceData

    private fun checkSocketConnectionManager() {
        // Re-read on every call so a replaced manager is picked up; the !! throws
        // NullPointerException when no manager is set.
        socketConnectionManager = DependencyProvider.meetingManager.socketConnectionManager!!
    }

    override fun sendConnectWebRtcTransportEvent(transportId: String, dtlsParameters: String) {
        checkSocketConnectionManager()
        Utils.printLog("transportId $transportId")
        Utils.printLog("dtlsParameters $dtlsParameters")

        val content = HashMap<String, JsonElement>()
        content["transportId"] = JsonPrimitive(transportId)
        // Parsed rather than wrapped, so it is nested as a JSON object, not a quoted string;
        // malformed input throws before anything is sent.
        content["dtlsParameters"] = jsonParser.parseToJsonElement(dtlsParameters)
        sendEvent(
            eventType = OutboundMeetingEventType.CONNECT_WEB_RTC_TRANSPORT,
            payload = JsonObject(content)
        )
    }

    override suspend fun produce(
        transportId: String?,
        kind: String?,
        rtpParameters: String?,
        appData: String?
    ): String {
        checkSocketConnectionManager()
        val content = HashMap<String, JsonElement>()
        // JsonPrimitive(null) gives JSON null, so transportId and kind are always present, while
        // rtpParameters and appData are left out when null.
        content["transportId"] = JsonPrimitive(transportId)
        rtpParameters?.let { content["rtpParameters"] = jsonParser.parseToJsonElement(it) }
        content["kind"] = JsonPrimitive(kind)
        appData?.let { content["appData"] = jsonParser.parseToJsonElement(it) }

        if (kind == "video") {
            produceData = ProduceData(transportId, kind, rtpParameters, appData)
        }

        val response = sendEventSync(
            eventType = OutboundMeetingEventType.PRODUCE,
            payload = JsonObject(content)
        )

        // Returns an empty string when there is no reply or no id; a payload of another model type
        // throws ClassCastException.
        return response?.let { (it.payload as WebSocketProducerConnectModel).id.orEmpty() } ?: ""
    }

    override fun getProduceData() = produceData

    /**
     * Both helpers pass SEND_MESSAGE as the outer event and the specific type as the second
     * argument.
     */
    private suspend fun sendEventSync(
        eventType: OutboundMeetingEventType,
        payload: JsonElement,
    ): ServerMeetingEventResponseModel? =
        socketConnectionManager.sendEventSync(OutboundMeetingEvents.SEND_MESSAGE, eventType, payload)

    private fun sendEvent(
        eventType: OutboundMeetingEventType,
        payload: JsonElement,
    ) = socketConnectionManager.sendEvent(OutboundMeetingEvents.SEND_MESSAGE, eventType, payload)
}

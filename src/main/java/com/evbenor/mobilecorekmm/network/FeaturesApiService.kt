package com.evbenor.mobilecorekmm.network

import com.evbenor.mobilecorekmm.network.models.FeaturesData
import io.ktor.client.request.get
import io.ktor.client.request.url
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString

@ExperimentalSerializationApi
class FeaturesApiService : BaseApiService() {
    suspend fun getFeatures(): FeaturesData {
        val response: String = client.get {
            // Absolute URL outside BASE_URL, so getUrl is bypassed; the system property
            // mobilecorekmm.featuresUrl points it elsewhere.
            url(System.getProperty("mobilecorekmm.featuresUrl", "https://cdn.service.example/features.json"))
        }

        // Extra keys in the feed are ignored by the shared json.
        return json.decodeFromString(response)
    }
}

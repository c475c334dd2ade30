package com.evbenor.mobilecorekmm.network

import io.ktor.client.HttpClient
import io.ktor.client.features.logging.DEFAULT
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import kotlinx.serialization.json.Json

/**
 * The system property mobilecorekmm.baseUrl points the library at another backend.
 */
private val BASE_URL: String
    get() = System.getProperty("mobilecorekmm.baseUrl", "https://api.staging.service.example/")

open class BaseApiService {
    internal val client = HttpClient {
        install(Logging) {
            logger = Logger.DEFAULT
            // Method, URL and status only: headers and bodies carry the auth token.
            level = LogLevel.INFO
        }
    }

    fun getUrl(endpoint: String): String {
        // Plain concatenation: BASE_URL ends in a slash, so pass endpoint without a leading one.
        return BASE_URL + endpoint
    }

    companion object {
        val json = Json {
            // Response fields the models lack are skipped instead of failing decoding.
            ignoreUnknownKeys = true
        }
    }
}

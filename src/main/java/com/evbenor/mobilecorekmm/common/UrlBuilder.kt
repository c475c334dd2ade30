/*
 * Joins a base path and key=value query pairs with & after a single ?, which is added only when at
 * least one parameter exists.
 */
package com.evbenor.mobilecorekmm.common

class UrlBuilder(private val path: String) {
    private val map: HashMap<String, String> = HashMap()
    fun appendQueryParameter(key: String, value: String): UrlBuilder {
        map[key] = value
        return this
    }

    fun build(): String {
        val urlBuilder = StringBuilder(path)
        if (map.isNotEmpty()) {
            urlBuilder.append("?")
        }
        // Pairs follow HashMap iteration order, not call order, and a repeated key keeps only its
        // last value.
        map.keys.forEachIndexed { index, key ->
            urlBuilder.append(key).append("=").append(map[key])
            if (index < map.keys.size - 1)
                urlBuilder.append("&")
        }
        return urlBuilder.toString()
    }
}

// Stand-in for React Native's dev tools network inspector: it keeps what each request reported,
// by request id, in order, for reading back.
package com.facebook.react.modules.network

import java.util.ArrayList
import java.util.HashMap

object InspectorNetworkReporter {
    @JvmField
    val reports: MutableMap<String, MutableList<List<Any?>>> = HashMap()

    private fun report(requestId: String, vararg event: Any?) {
        // Each call is recorded under its request id; React Native's reporter forwards these calls
        // to native code instead.
        reports.getOrPut(requestId) { ArrayList() }.add(event.toList())
    }

    @JvmStatic
    fun maybeStoreResponseBody(requestId: String, body: String, base64Encoded: Boolean) =
        report(requestId, "responseBody", body, base64Encoded)

    @JvmStatic
    fun reportRequestFailed(requestId: String, cancelled: Boolean) = report(requestId, "requestFailed", cancelled)

    @JvmStatic
    fun reportResponseEnd(requestId: String, encodedDataLength: Long) = report(requestId, "responseEnd", encodedDataLength)

    @JvmStatic
    fun reportResponseStart(requestId: String, url: String, status: Int, headers: Map<String, String>, expectedLength: Long) =
        report(requestId, "responseStart", url, status, headers, expectedLength)
}

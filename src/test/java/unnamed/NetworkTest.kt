/*
 * Checks the network event helpers against the recording React context and inspector reporter,
 * which keep every emitted device event and every inspector report so they can be read back.
 * InspectorNetworkReporter.reports is one process-wide map shared by all tests, so setUp must
 * clear it before each test. events() reduces each emitted event to its name and its array's
 * values, so a whole run compares as one list. A null context is expected to skip the JavaScript
 * event but still report to the inspector.
 */
package unnamed

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.network.InspectorNetworkReporter
import okhttp3.Headers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /**
     * A new context per test keeps emitted events from carrying over between tests.
     */
    private lateinit var context: ReactApplicationContext

    @Before
    fun setUp() {
        context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        InspectorNetworkReporter.reports.clear()
    }

    /**
     * The cast assumes that every event's data is a WritableArray.
     */
    private fun events(): List<Pair<String, List<Any?>>> = context.emittedEvents.map { Pair(it.first, (it.second as WritableArray).values) }

    @Test
    fun flattenHeadersJoinsRepeatedNames() {
        val headers = Headers.of("Set-Cookie", "a", "set-cookie", "c", "Set-Cookie", "b")
        // Names are matched exactly, so Set-Cookie and set-cookie stay apart, and repeated values
        // are joined with ", " in order: a then b.
        assertEquals(linkedMapOf("Set-Cookie" to "a, b", "set-cookie" to "c"), ReactInteropUtils.flattenHeaders(headers))
    }

    @Test
    fun dataEventsCarryTheBody() {
        val data = WritableMap()
        val bytes = ByteArray(60) { it.toByte() }
        // Raw bytes reach the inspector as Base64 with the flag true, while the JavaScript event
        // carries the data map that was passed in.
        ReactInteropUtils.emitNetworkDataBytes(context, 1, "r1", data, bytes)
        // A body of type "text" is reported as it is with the flag false, and the event carries
        // the string.
        ReactInteropUtils.emitNetworkDataString(context, 2, "r2", "text", "text")
        // With a null context and a null body of type "base64", the inspector still gets an empty
        // body flagged true, and no event is emitted.
        ReactInteropUtils.emitNetworkDataString(null, 3, "r3", null, "base64")
        val base64 = java.util.Base64.getEncoder().encodeToString(bytes)
        assertEquals(listOf(listOf("responseBody", base64, true)), InspectorNetworkReporter.reports["r1"])
        assertEquals(listOf(listOf("responseBody", "text", false)), InspectorNetworkReporter.reports["r2"])
        assertEquals(listOf(listOf("responseBody", "", true)), InspectorNetworkReporter.reports["r3"])
        assertEquals(listOf(Pair("didReceiveNetworkData", listOf(1, data)), Pair("didReceiveNetworkData", listOf(2, "text"))), events())
    }

    @Test
    fun completionEventsMarkFailureTimeoutAndSuccess() {
        class SubclassTimeout : SocketTimeoutException()
        // Only an exact SocketTimeoutException is expected to add the trailing true to the event;
        // the subclass gives a two-element event. The inspector report is "requestFailed" with
        // cancelled false.
        ReactInteropUtils.emitRequestFailed(context, 1, "r1", "timed out", SocketTimeoutException())
        ReactInteropUtils.emitRequestFailed(context, 2, "r2", "failed", SubclassTimeout())
        // The response end reports the encoded length to the inspector whether or not a context is
        // given, and its event carries a null error.
        ReactInteropUtils.emitResponseEnd(context, 3, "r3", 10L)
        ReactInteropUtils.emitResponseEnd(null, 4, "r4", 20L)
        assertEquals(listOf(listOf("requestFailed", false)), InspectorNetworkReporter.reports["r1"])
        assertEquals(listOf(listOf("responseEnd", 10L)), InspectorNetworkReporter.reports["r3"])
        assertEquals(listOf(listOf("responseEnd", 20L)), InspectorNetworkReporter.reports["r4"])
        assertEquals(
            listOf(
                Pair("didCompleteNetworkResponse", listOf(1, "timed out", true)),
                Pair("didCompleteNetworkResponse", listOf(2, "failed")),
                Pair("didCompleteNetworkResponse", listOf(3, null))
            ),
            events()
        )
    }

    @Test
    fun responseStartCarriesStatusHeadersAndUrl() {
        val headers = mapOf("Content-Type" to "text/plain")
        // The inspector receives the url, status, header map and expected length. The event
        // carries the id, the status, the headers as a WritableMap and the url, in that order.
        ReactInteropUtils.emitResponseStart(context, 5, "r5", "http://localhost/a", 200, headers, 12L)
        assertEquals(listOf(listOf("responseStart", "http://localhost/a", 200, headers, 12L)), InspectorNetworkReporter.reports["r5"])
        val (name, values) = events().single()
        assertEquals("didReceiveNetworkResponse", name)
        assertEquals(listOf(5, 200), values.subList(0, 2))
        assertEquals(headers, (values[2] as WritableMap).values)
        assertEquals("http://localhost/a", values[3])
    }

    @Test
    fun parseContentTypeReadsTypeAndParameters() {
        // The type is in mixed case, there is an empty parameter between ";;", and the values are
        // double- and single-quoted.
        val header = "Text/HTML; charset=utf-8;; q=\"a b\"; name='x'"
        val contentType = ReactInteropUtils.parseContentType(header)!!
        // The media type keeps the header unchanged, but the type is lowercased, the empty
        // parameter is skipped and the quotes are stripped.
        assertEquals(header, contentType.mediaType)
        assertEquals("text", contentType.type)
        assertArrayEquals(arrayOf("charset", "utf-8", "q", "a b", "name", "x"), contentType.parameterNamesAndValues)
        // A type without a slash is rejected with a message that quotes the lowercased type.
        assertEquals("No subtype found for: \"text\"", assertThrows(IllegalArgumentException::class.java) {
            ReactInteropUtils.parseContentType("text")
        }.message)
        // A parameter without "=" is rejected with a message naming both the parameter and the
        // whole header.
        assertEquals("Parameter is not formatted correctly: \"bad\" for: \"text/plain; bad\"", assertThrows(IllegalArgumentException::class.java) {
            ReactInteropUtils.parseContentType("text/plain; bad")
        }.message)
    }
}

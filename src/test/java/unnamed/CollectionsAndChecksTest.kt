/*
 * Robolectric tests for ReactInteropUtils helpers. They cover lookup in a HashedArrayStore by hash
 * and key, and the process-wide native loader delegate. They also cover rectangle intersection,
 * precondition checks with their exception types and messages, message formatting, approximate
 * float equality, and turning drawables into a ColorStateList. Robolectric supplies the Android
 * Rect, drawable and ColorStateList classes the assertions run against. The loader test resets
 * loaderDelegate in finally because that state is shared by every test.
 */
package unnamed

import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ColorStateListDrawable
import android.graphics.drawable.ShapeDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionsAndChecksTest {
    @Test
    fun indexOfHashedFindsKeysAcrossARunOfEqualHashes() {
        // The binary search for hash 5 hits index 2; "b" and "d" sit before and after it.
        val store = HashedArrayStore(intArrayOf(3, 5, 5, 5, 9), arrayOf("a", "b", "c", "d", "e"), 5)
        assertEquals(2, ReactInteropUtils.indexOfHashed(store, "c", 5))
        assertEquals(1, ReactInteropUtils.indexOfHashed(store, "b", 5))
        assertEquals(3, ReactInteropUtils.indexOfHashed(store, "d", 5))
        // Hash 5 is present but no entry equals x, so the result is -5, the inverse of 4, the
        // index just past the run of 5s.
        assertEquals(-5, ReactInteropUtils.indexOfHashed(store, "x", 5))
        // Hash 4 is absent and would go at index 1, and the inverse of 1 is -2.
        assertEquals(-2, ReactInteropUtils.indexOfHashed(store, "x", 4))
        // An empty store gives -1, the inverse of insertion point 0.
        assertEquals(-1, ReactInteropUtils.indexOfHashed(HashedArrayStore(IntArray(0), arrayOf(), 0), "a", 5))
    }

    @Test
    fun nativeLoaderAnswersThroughTheFirstInstalledBackend() {
        try {
            // Before any backend is installed, the check throws instead of answering false.
            val e = assertThrows(IllegalStateException::class.java) { ReactInteropUtils.isNativeLibraryLoaded("yoga") }
            assertEquals(
                "NativeLoader has not been initialized.  To use standard native library loading, call NativeLoader.init(new SystemDelegate()).",
                e.message
            )
            ReactInteropUtils.initNativeLoader(object : NativeLoaderBackend {
                override fun loadLibrary(shortName: String): Boolean = shortName == "yoga"
            })
            // This second init does not displace the first: yoga still reports loaded, so only the
            // first backend answers.
            ReactInteropUtils.initNativeLoader(object : NativeLoaderBackend {
                override fun loadLibrary(shortName: String): Boolean = false
            })
            assertTrue(ReactInteropUtils.isNativeLibraryLoaded("yoga"))
            assertFalse(ReactInteropUtils.isNativeLibraryLoaded("hermes"))
        } finally {
            // Clears the shared delegate so later tests start uninitialised.
            ReactInteropUtils.loaderDelegate = null
        }
    }

    @Test
    fun rectsIntersectOnlyWhenTheyOverlap() {
        assertTrue(ReactInteropUtils.rectsIntersect(Rect(0, 0, 10, 10), Rect(5, 5, 15, 15)))
        // Rects that share only the edge x = 10 do not intersect, because right and bottom are
        // exclusive.
        assertFalse(ReactInteropUtils.rectsIntersect(Rect(0, 0, 10, 10), Rect(10, 0, 20, 10)))
    }

    @Test
    fun preconditionsThrowTheirTypeAndMessage() {
        ReactInteropUtils.requireTrue(true)
        ReactInteropUtils.checkRequirement("unused", true)
        // Start equal to end is an empty but valid range, and an end equal to size is allowed.
        ReactInteropUtils.checkRangeStartEnd(3, 3, 10)
        ReactInteropUtils.checkFromToIndices(0, 10, 10)
        assertEquals("Check failed.", assertThrows(IllegalStateException::class.java) { ReactInteropUtils.requireTrue(false) }.message)
        assertEquals("bad", assertThrows(IllegalArgumentException::class.java) { ReactInteropUtils.checkRequirement("bad", false) }.message)
        assertEquals("x 1 y", assertThrows(IllegalArgumentException::class.java) { ReactInteropUtils.checkRequirementFormat(false, "x %s y", 1) }.message)
        // An inverted range raises IllegalArgumentException, while an index outside 0..size raises
        // IndexOutOfBoundsException, each with its own message.
        assertEquals("startIndex: 5 > endIndex: 3", assertThrows(IllegalArgumentException::class.java) { ReactInteropUtils.checkRangeStartEnd(5, 3, 10) }.message)
        assertEquals(
            "startIndex: -1, endIndex: 3, size: 10",
            assertThrows(IndexOutOfBoundsException::class.java) { ReactInteropUtils.checkRangeStartEnd(-1, 3, 10) }.message
        )
        assertEquals("fromIndex: 5 > toIndex: 3", assertThrows(IllegalArgumentException::class.java) { ReactInteropUtils.checkFromToIndices(5, 3, 10) }.message)
        assertEquals(
            "fromIndex: 0, toIndex: 11, size: 10",
            assertThrows(IndexOutOfBoundsException::class.java) { ReactInteropUtils.checkFromToIndices(0, 11, 10) }.message
        )
        assertEquals("missing", assertThrows(NullPointerException::class.java) { ReactInteropUtils.checkNotNull("missing", null) }.message)
        assertThrows(IllegalStateException::class.java) { ReactInteropUtils.checkState(false) }
    }

    @Test
    fun formatMessageAndFloatComparison() {
        // Arguments beyond the placeholders are appended in brackets, and a placeholder without an
        // argument stays as %s.
        assertEquals("a 1 b [2, 3]", ReactInteropUtils.formatMessage("a %s b", 1, 2, 3))
        assertEquals("a 1 b %s", ReactInteropUtils.formatMessage("a %s b %s", 1))
        // NaN counts as equal to NaN, unlike primitive ==, and a difference of 0.000001 is within
        // tolerance.
        assertTrue(ReactInteropUtils.floatsApproximatelyEqual(Float.NaN, Float.NaN))
        assertFalse(ReactInteropUtils.floatsApproximatelyEqual(Float.NaN, 1f))
        assertTrue(ReactInteropUtils.floatsApproximatelyEqual(1f, 1.000001f))
    }

    @Test
    fun singletonSetUnwrapValueAndColorStateList() {
        assertEquals(setOf("a"), ReactInteropUtils.singletonSet("a"))
        assertEquals("v", ReactInteropUtils.unwrapValue(ValueWrapper("v")))
        val plain = Any()
        // A value that is not a ValueWrapper comes back as the same object.
        assertSame(plain, ReactInteropUtils.unwrapValue(plain))
        // A ColorDrawable gives a list whose default colour is the drawable's colour. A
        // ColorStateListDrawable returns its own list, and any other drawable gives null.
        assertEquals(0xFF00FF00.toInt(), ReactInteropUtils.toColorStateList(ColorDrawable(0xFF00FF00.toInt()))!!.defaultColor)
        val states = ColorStateList.valueOf(0xFF0000FF.toInt())
        assertSame(states, ReactInteropUtils.toColorStateList(ColorStateListDrawable(states)))
        assertNull(ReactInteropUtils.toColorStateList(ShapeDrawable()))
    }
}

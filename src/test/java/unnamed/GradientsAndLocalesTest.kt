/*
 * Checks how gradient colour stops are resolved and how locales are matched in ReactInteropUtils.
 * stop builds a stop from an optional colour and an optional percentage; a stop with no colour is
 * a hint. resolve runs interpolateColorStops over a length of 100 and reduces each result to a
 * colour and position pair, so whole stop lists compare at once. The locale tests run on
 * android.icu's ULocale under Robolectric.
 */
package unnamed

import android.icu.util.IllformedLocaleException
import android.icu.util.ULocale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class GradientsAndLocalesTest {
    /**
     * These are ARGB literals that exceed Int's range as Longs, so toInt wraps them to the signed
     * values colours use.
     */
    private val black = 0xFF000000.toInt()
    private val white = 0xFFFFFFFF.toInt()

    /**
     * A null percent gives a null length, meaning the stop has no position of its own.
     */
    private fun stop(color: Int?, percent: Float?) = ColorStopSpec(color, percent?.let { StopLength(it, LengthUnit.PERCENT) })

    private fun resolve(vararg stops: ColorStopSpec): List<Pair<Int?, Float?>> =
        ReactInteropUtils.interpolateColorStops(arrayListOf(*stops), 100f).map { Pair(it.color, it.position) }

    @Test
    @Config(qualifiers = "xhdpi")
    fun resolveStopPositionGivesAFraction() {
        // 50 points of a 200 length and 25 percent both come back as fractions of the length, 0.5
        // and 0.25, and a null length gives null.
        assertEquals(0.5f, ReactInteropUtils.resolveStopPosition(StopLength(50f, LengthUnit.POINT), 200f)!!, 0f)
        assertEquals(0.25f, ReactInteropUtils.resolveStopPosition(StopLength(25f, LengthUnit.PERCENT), 200f)!!, 0f)
        assertNull(ReactInteropUtils.resolveStopPosition(null, 200f))
    }

    @Test
    fun interpolateColorStopsFillsPositionsAndHints() {
        // A missing first position becomes 0 and a missing last position becomes 1.
        assertEquals(listOf(Pair(1, 0f), Pair(2, 0.5f), Pair(3, 1f)), resolve(stop(1, null), stop(2, 50f), stop(3, null)))
        // Two stops with no position between 0 and 0.75 are spread evenly, at 0.25 and 0.5.
        assertEquals(listOf(Pair(1, 0f), Pair(2, 0.25f), Pair(3, 0.5f), Pair(4, 0.75f)), resolve(stop(1, 0f), stop(2, null), stop(3, null), stop(4, 75f)))
        // A position below an earlier one, 0.2 after 0.5, is raised to the earlier one and gives
        // 0.5.
        assertEquals(listOf(Pair(1, 0.5f), Pair(2, 0.5f), Pair(3, 1f)), resolve(stop(1, 50f), stop(2, 20f), stop(3, 100f)))
        // Hints: halfway is dropped, on a neighbour takes the other neighbour's colour.
        assertEquals(listOf(Pair(black, 0f), Pair(white, 1f)), resolve(stop(black, 0f), stop(null, 50f), stop(white, 100f)))
        assertEquals(listOf(Pair(black, 0f), Pair(white, 0f), Pair(white, 1f)), resolve(stop(black, 0f), stop(null, 0f), stop(white, 100f)))
        // A hint at 25 percent is not halfway, so it is expanded into extra stops: eleven in all,
        // with 0xFF808080 at the hint's position 0.25 as the fourth and white last at 1.
        val curve = resolve(stop(black, 0f), stop(null, 25f), stop(white, 100f))
        assertEquals(11, curve.size)
        assertEquals(Pair(0xFF808080.toInt(), 0.25f), curve[3])
        assertEquals(Pair(white, 1f), curve[10])
    }

    @Test
    fun supportedLanguageTagsAreCutBackToAvailableOnes() {
        // ICU's available locales are expected to include en-US.
        assertTrue("en-US" in ReactInteropUtils.getAvailableLanguageTags())
        // A tag is cut back until it matches a supported one, so zh-Hant-TW gives zh-Hant rather
        // than zh. A private-use suffix is dropped the same way, and no match gives an empty
        // string.
        assertEquals("zh-Hant", ReactInteropUtils.findSupportedLocale("zh-Hant-TW", arrayOf("zh", "zh-Hant")))
        assertEquals("en", ReactInteropUtils.findSupportedLocale("en-x-foo", arrayOf("en")))
        assertEquals("", ReactInteropUtils.findSupportedLocale("fr-FR", arrayOf("en")))
        // A tag with a Unicode extension is kept whole when its base is supported, xx-YY is
        // dropped, and the input order is kept.
        assertArrayEquals(
            arrayOf("en-US-u-ca-gregory", "en"),
            ReactInteropUtils.filterSupportedLanguageTags(arrayOf("en-US-u-ca-gregory", "xx-YY", "en"))
        )
    }

    @Test
    fun bestLocaleIsTheFirstRealMatch() {
        // The first entry that is a real locale wins: xx is skipped and de-DE is chosen before fr.
        // Its -u- keyword is split out into the extensions map.
        val match = ReactInteropUtils.findBestLocale(arrayOf("xx", "de-DE-u-co-phonebk", "fr"))
        assertEquals("de-DE", match.locale!!.uLocale.toLanguageTag())
        assertEquals(hashMapOf("co" to "phonebk"), match.extensions)
        // When nothing matches, the default FORMAT locale is returned with no extensions map.
        val fallback = ReactInteropUtils.findBestLocale(arrayOf("xx"))
        assertEquals(ULocale.getDefault(ULocale.Category.FORMAT), fallback.locale!!.uLocale)
        assertNull(fallback.extensions)
        assertArrayEquals(arrayOf("de-DE", "fr"), ReactInteropUtils.filterAcceptedLocales(arrayOf("xx", "de-DE", "fr")))
        // A malformed tag throws instead of being skipped like xx.
        assertThrows(IllformedLocaleException::class.java) { ReactInteropUtils.filterAcceptedLocales(arrayOf("en_US!")) }
    }
}

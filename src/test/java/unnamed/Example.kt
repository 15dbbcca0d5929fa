/*
 * Prints what four ReactInteropUtils calls return without asserting anything, so the run fails
 * only if a call throws.
 */
package unnamed

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Calls a few jobs of the library and prints what each returns. Run it with
 * `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val store = HashedArrayStore(intArrayOf(3, 5, 5, 9), arrayOf("a", "b", "c", "d"), 4)
        println("indexOfHashed(\"c\", 5) = " + ReactInteropUtils.indexOfHashed(store, "c", 5))
        println("convertEventNamesToTop = " + ReactInteropUtils.convertEventNamesToTop(mapOf("onPress" to "press", "change" to "change")))
        // Three arguments are passed for two %s placeholders.
        println("formatMessage = " + ReactInteropUtils.formatMessage("expected %s, got %s", 1, 2, 3))
        println("findSupportedLocale(\"zh-Hant-TW\") = " + ReactInteropUtils.findSupportedLocale("zh-Hant-TW", arrayOf("en", "zh", "zh-Hant")))
    }
}

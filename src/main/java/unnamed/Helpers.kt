/*
 * Small stateless helpers: throwers that build exceptions with fixed or composed messages, and
 * thin wrappers over standard-library calls. Also a binary search over a sorted int prefix, ICU
 * locale parsing, and plain holder types. HashedArrayStore keeps hashes sorted beside their
 * entries, which is the layout binarySearch works on.
 */
package unnamed

import android.icu.util.ULocale
import kotlin.reflect.KClass

object StateErrors {
    /**
     * Returning Nothing ends the caller's path, so Kotlin treats code after the call as
     * unreachable.
     */
    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun fail(): Nothing = throw IllegalStateException("Check failed.")
}

object ArgumentErrors {
    @JvmStatic
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)

    /**
     * The value is closed with a quote, so ("No subtype found for: \"", "x") gives
     * `No subtype found for: "x"`.
     */
    @JvmStatic
    fun illegalArgumentQuoted(prefix: String, value: String): Nothing = throw IllegalArgumentException(prefix + value + "\"")

    @JvmStatic
    fun nullValue(message: String): Nothing = throw NullPointerException(message)
}

object TextHelpers {
    @JvmStatic
    fun startsWith(s: String, prefix: String, ignoreCase: Boolean): Boolean = s.startsWith(prefix, ignoreCase)
}

object Equality {
    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b
}

object TypeCasts {
    @JvmStatic
    fun isMutableMap(o: Any?): Boolean = o is MutableMap<*, *>

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun asMutableMap(o: Any?): MutableMap<String, Any> = o as MutableMap<String, Any>
}

object MapBuilders {
    /**
     * A copy of a with the entries of b put over it; neither argument is changed.
     */
    @JvmStatic
    fun mergedWith(a: Map<String, Any>, b: Map<String, Any>): LinkedHashMap<String, Any> {
        // LinkedHashMap(a) copies a in its order. A key also in b keeps its old position but takes
        // b's value, and new keys from b are appended.
        val merged = LinkedHashMap(a)
        merged.putAll(b)
        return merged
    }

    /**
     * Insertion order is kept; a repeated key stays at its first position and holds the later
     * value.
     */
    @JvmStatic
    fun mapOfPairs(vararg pairs: Pair<String, Any>): Map<String, Any> = linkedMapOf(*pairs)
}

object ArrayLists {
    /**
     * ArrayList copies the asList view, so changing the list leaves the array untouched.
     */
    @JvmStatic
    fun <T> fromArray(array: Array<T>): ArrayList<T> = ArrayList(array.asList())
}

object SharedHelpers {
    /**
     * Searches the first size ints of the sorted array. Returns the index of value, or the
     * bitwise inverse of the point where it would be inserted.
     */
    @JvmStatic
    fun binarySearch(size: Int, value: Int, array: IntArray): Int {
        var low = 0
        var high = size - 1
        while (low <= high) {
            // ushr keeps the midpoint right even when low + high overflows Int.
            val mid = (low + high) ushr 1
            val midValue = array[mid]
            if (midValue < value) {
                low = mid + 1
            } else if (midValue > value) {
                high = mid - 1
            } else {
                return mid
            }
        }
        // low is the insertion point, and inv gives -(low + 1), which is always negative:
        // searching 4 in [3, 5] ends with low 1 and returns -2, and size 0 returns -1.
        return low.inv()
    }

    /**
     * Throws ICU's IllformedLocaleException for an ill-formed tag.
     */
    @JvmStatic
    fun parseLocale(tag: String): LocaleTag = LocaleTag(ULocale.Builder().setLanguageTag(tag).build())

    @JvmStatic
    fun checkNotNullWithMessage(message: String, o: Any?) = ReactInteropUtils.checkNotNull(message, o)
}

class ReflectionSupport {
    /**
     * Bridges a Java Class to its Kotlin KClass through the kotlin extension.
     */
    fun <T : Any> classFor(javaClass: Class<T>): KClass<T> = javaClass.kotlin

    companion object {
        @JvmField
        val factory = ReflectionSupport()
    }
}

object ClassMappings {
    @JvmStatic
    fun <T : Any> toJavaClass(kClass: KClass<T>): Class<T> = kClass.java
}

/**
 * Parallel arrays of sorted hashes and their entries; only the first size slots are used.
 */
class HashedArrayStore(@JvmField var hashes: IntArray, @JvmField var entries: Array<Any?>, @JvmField var size: Int)

class NamedSymbol(@JvmField val symbol: String, @JvmField val id: Int)

class BooleanState(@JvmField val value: Boolean)

class ValueWrapper(@JvmField val value: Any?)

interface NativeLoaderBackend {
    fun loadLibrary(shortName: String): Boolean
}

interface SlotWrapper

interface SlotRoot

interface FabricSlot

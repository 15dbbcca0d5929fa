/*
 * Wraps an ICU ULocale so the locale can be canonicalised in place and its Unicode extension
 * keywords read out. LocaleMatch pairs an id with a matched locale and those keywords.
 */
package unnamed

import android.icu.util.ULocale
import java.util.HashMap

class LocaleTag(@JvmField var uLocale: ULocale) {
    fun normalize() {
        // Replaces uLocale with a canonical copy, so holders of the old ULocale still see the
        // uncanonicalised form.
        uLocale = ULocale.createCanonical(uLocale)
    }

    /**
     * The Unicode extension keywords: "de-DE-u-co-phonebk" gives {co=phonebk}.
     */
    fun getExtensions(): HashMap<String, String> {
        val extensions = HashMap<String, String>()
        // A locale without a -u- extension has no keys and yields an empty map.
        for (key in uLocale.unicodeLocaleKeys) {
            extensions.put(key, uLocale.getUnicodeLocaleType(key))
        }
        return extensions
    }
}

class LocaleMatch(@JvmField val id: Int) {
    @JvmField
    var locale: LocaleTag? = null
    @JvmField
    var extensions: HashMap<String, String>? = null
}

/*
 * Holds a parsed Content-Type header, and provides the patterns that split a header into
 * type/subtype and then into semicolon-separated parameters.
 */
package unnamed

import java.util.regex.Pattern

/**
 * A parsed Content-Type: the whole header, its lower-cased type, and its parameters as
 * alternating names and values.
 */
class ContentType(@JvmField val mediaType: String, @JvmField val type: String, @JvmField val parameterNamesAndValues: Array<String?>) {
    companion object {
        private const val TOKEN = "([a-zA-Z0-9!#$%&'*+\\-.^_`{|}~]+)"
        /**
         * A double-quoted value with no quote inside; the capture excludes the quotes, so "utf-8"
         * captures utf-8.
         */
        private const val QUOTED = "\"([^\"]*)\""

        /**
         * Groups 1 and 2 are type and subtype: text/html gives text and html.
         */
        @JvmField
        val TYPE_SUBTYPE: Pattern = Pattern.compile("$TOKEN/$TOKEN")

        /** Group 1 is the name, group 2 a token value, group 3 the inside of a quoted value. */
        @JvmField
        val PARAMETER: Pattern = Pattern.compile(";\\s*(?:$TOKEN=(?:$TOKEN|$QUOTED))?")
    }
}

package com.rentania.upspm.core.visit

/** What identifies a unit across reports: its serial when usable, and its street address. */
object UnitIdentity {

    /** Serials that say nothing: blank, "N/A", "unknown", "TBD", dashes and the like. */
    private val PLACEHOLDER = Regex("""(?i)^(n/?a|none|unknown|unk|tbd|tba|not\s*(available|listed|visible)|see\s+notes|-+|\?+|0+|x+)$""")

    /**
     * The serial as an identity: trimmed and upper-cased, or "" when it is blank, a placeholder
     * or too short to tell units apart.
     */
    fun idSerial(serial: String): String {
        // Whitespace runs are collapsed before the placeholder test, and the upper-cased result
        // keeps single spaces, so "ab  123" and "AB 123" give the same identity.
        val s = serial.trim().replace(Regex("\\s+"), " ")
        if (s.isEmpty() || PLACEHOLDER.matches(s)) return ""
        val compact = s.replace(Regex("[^A-Za-z0-9]"), "")
        // Punctuation is not counted toward the length: "AB-12" compacts to "AB12" and is kept,
        // while "A-12" gives "A12" and yields "".
        if (compact.length < 4) return ""
        return s.uppercase()
    }

    /**
     * Applied to whole words after splitting, so "North Main St." and "N Main Street" both give "n
     * main st".
     */
    private val STREET_WORDS = listOf(
        "street" to "st", "avenue" to "ave", "road" to "rd", "boulevard" to "blvd", "drive" to "dr",
        "lane" to "ln", "court" to "ct", "place" to "pl", "parkway" to "pkwy", "highway" to "hwy",
        "suite" to "ste", "north" to "n", "south" to "s", "east" to "e", "west" to "w",
    ).toMap()

    /** A street line for comparison: lower case, punctuation dropped, common words shortened. */
    fun normalize(address: String): String =
        address.lowercase()
            .replace(Regex("[.,#]"), " ")
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .joinToString(" ") { STREET_WORDS[it] ?: it }
}

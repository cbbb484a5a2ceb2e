package com.rentania.upspm.core.generex

/**
 * Status colours a reading may be shown in.
 */
object BacsColor {
    /** The colour names a status can be normalised to. */
    val KNOWN = listOf("green", "yellow", "orange", "red", "grey", "blue")

    /**
     * Normalise a colour name to one of [KNOWN]: case and surrounding blanks are ignored, "gray" counts as "grey",
     * and a name that starts or ends with a known colour matches it. Returns "" when nothing matches.
     */
    fun of(raw: String?): String {
        // "gray" is replaced anywhere in the name, so "dark gray" becomes "dark grey" and then
        // matches by its ending.
        val c = raw?.trim()?.lowercase()?.replace("gray", "grey") ?: return ""
        // The first match in list order wins, so a name starting with one colour and ending with
        // another gets the earlier colour in [KNOWN].
        return KNOWN.firstOrNull { k -> c == k || c.startsWith(k) || c.endsWith(k) } ?: ""
    }
}

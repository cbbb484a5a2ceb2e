/*
 * Finds a header value in a field map by recognised key, comparing field names after dropping
 * case, digits, spaces and punctuation.
 */
package com.rentania.upspm.core.generex

object BacsInfo {
    /** Recognised header keys; each matches a field name reduced to its lowercase letters. */
    enum class Key(val match: (String) -> Boolean) {
        NUMBER_OF_BLOCKS({ it == "numberofblocks" }),
        NUMBER_OF_STRINGS({ it == "numberofstrings" }),
        MANUFACTURER({ it == "manufacturer" }),
        TYPE({ it == "type" || it == "batterytype" }),
        CAPACITY({ it.startsWith("capacity") }),
        INSTALLATION_DATE({ it.startsWith("installationdate") || it == "installed" }),
        LOCATION({ it == "location" }),
        RESISTANCE_MIN_MAX({ it.startsWith("resistanceminmax") }),
        MODULE_TYPE({ it == "moduletype" }),
    }

    private fun letters(s: String) = s.lowercase().filter { it in 'a'..'z' }

    /**
     * Returns the trimmed value of the first matching entry in map iteration order, so
     * "Installation Date:" reduces to "installationdate" and matches INSTALLATION_DATE; returns ""
     * when no entry matches.
     */
    fun find(fields: Map<String, String>, key: Key): String =
        fields.entries.firstOrNull { key.match(letters(it.key)) }?.value?.trim() ?: ""
}

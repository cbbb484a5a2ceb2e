package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * What a finished report was built from.
 */
@Serializable
data class LayoutStamp(
    val source: String = "",
    val file: String = "",
    val date: String = "",
    val values: String = "",
    val templateSha: String = "",
    val layoutVersion: Int = 0,
    val at: String = "",
    val rebuilt: Boolean = false,     // rebuilt on the current layout
    val officeKept: Boolean = false,  // sent as the office left it, on the older layout
) {
    /** Same template and version; source, file and date are compared only when both stamps name a source. */
    fun sameLayout(o: LayoutStamp): Boolean = templateSha == o.templateSha &&
        layoutVersion == o.layoutVersion && (source.isBlank() || o.source.isBlank() ||
        (source == o.source && file == o.file && date == o.date))

    /**
     * Both flags set gives the office line, and neither set gives an empty string, so an ordinary
     * report carries no line.
     */
    fun line(): String = when {
        // Checked before rebuilt, so officeKept wins when a stamp has both flags.
        officeKept -> OFFICE_KEPT
        rebuilt -> REBUILT
        else -> ""
    }

    companion object {
        const val REBUILT = "Rebuilt on the current layout"
        const val OFFICE_KEPT = "The office edited this report; it was sent as they left it, on the older layout"
    }
}

package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Ledger entry recording that a visit rendered its last-known check-marks onto a form.
 *
 * [outcome] is stored as plain text holding one of the constants below, not as a serialized enum.
 */
@Serializable
data class PreviousMarks(
    val file: String = "",
    val date: String = "",
    /** Result of the render. Stored as text — see class comment. */
    val outcome: String = "",
    val changes: Int = 0,
    val why: String = "",
    val newerDoc: String = "",
    val at: String = "",
) {
    /**
     * Allowed outcome texts. Because outcome is a plain string, an unlisted value still decodes
     * instead of failing.
     */
    companion object {
        const val NONE = "none"

        const val MARKED = "marked"

        const val UNREADABLE = "unreadable"

        const val FAILED = "failed"
    }
}

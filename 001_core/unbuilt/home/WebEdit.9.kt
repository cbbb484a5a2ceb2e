/*
 * Holds one serializable record of strings, flags and nested string lists inside a singleton
 * object, with no behaviour of its own.
 */
package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

object WebEdit {
    /**
     * All properties have defaults, so decoding accepts input with missing keys and fills them
     * with empty strings, false or empty lists.
     */
    @Serializable
    data class NotesView(
        val jobLabel: String = "",
        val typedOnly: Boolean = false,
        val repair: Boolean = false,
        val positive: Boolean = false,
        val measurementsShown: String = "",
        val checklistShown: String = "",
        val typedElsewhere: String = "",
        val typedElsewhereRepair: String = "",
        val departure: List<List<String>> = emptyList(),
        val callout: Boolean = false,
    )

}

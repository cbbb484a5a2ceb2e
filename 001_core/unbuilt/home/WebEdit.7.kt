package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

object WebEdit {

    /**
     * Every property is private, so other code can't read them, but kotlinx.serialization still
     * encodes and decodes them as ordinary fields.
     */
    @Serializable
    data class EditView(
        private val canEdit: Boolean,
        private val readOnly: String,
        private val readings: Readings,
        private val checklist: ChecklistView,
        private val strings: StringsView,
        private val pdus: PdusView,
        private val outlook: OutlookView,
        private val overview: OverviewView,
    )

    /**
     * notPrinted defaults to an empty string, so input without it still decodes, and default
     * settings leave it out of the output while it equals that default.
     */
    @Serializable
    data class ChecklistView(
        val items: List<CheckItem>,
        val on: Boolean,
        val title: String,
        val note: String,
        val pending: Int,
        val typed: Int,
        val notPrinted: String = ""
    )

    @Serializable
    data class CombineHint(
        val first: String,
        val second: String,
        val title: String,
        val text: String
    )

}

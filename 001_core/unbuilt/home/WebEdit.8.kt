/*
 * Holds serializable view models for an edit screen: EditView bundles edit permission with nested
 * sections, and NotesView supplies its notes section.
 */
package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

object WebEdit {

    /**
     * Every field has a default, so NotesView() builds an empty instance, which EditView uses as
     * its default.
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

    /**
     * canEdit, readings, checklist, strings, pdus and outlook have no defaults, so decoding fails
     * if any is missing.
     */
    @Serializable
    data class EditView(
        val canEdit: Boolean,
        val readOnly: String = "",
        val readings: Readings,
        val checklist: ChecklistView,
        val strings: StringsView,
        val pdus: PdusView,
        val outlook: OutlookView,
        val overview: OverviewView = OverviewView(),
        val notes: NotesView = NotesView(),
    )

}

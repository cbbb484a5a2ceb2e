package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** Notka serwisowa podzielona na sekcje. */
@Serializable
data class ServiceNotes(
    /** Inspection */
    val inspection: String = "",
    /** Battery measurements */
    val measurements: String = "",
    /** Batteries */
    val batteries: String = "",
    /** UPS detail checklist */
    val checklist: String = "",
    /** UPS outlook / general impression */
    val outlook: String = "",
    /** UPS events */
    val events: String = "",
    /** Problem description */
    val problem: String = "",
    /** Diagnosis */
    val diagnosis: String = "",
    /** Work done in detail */
    val work: String = "",
    /** Parts used in the repair */
    val parts: List<RepairPart> = emptyList(),
    /** Departure condition */
    val departure: String = "",
)

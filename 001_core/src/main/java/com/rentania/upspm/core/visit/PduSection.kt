package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * One PDU on a PDU visit: its name plate, where it is, its readings keyed by the ids of its
 * table ([PduLayout], [RppLayout] or [InventoryLayout]) and where each reading came from
 * ("carried" = taken over from the last visit).
 */
@Serializable
data class PduSection(
    val id: String = "",
    val name: String = "",
    val serial: String = "",
    val location: String = "",
    /** Rating and other name-plate text, e.g. "10 kW · B". */
    val kw: String = "",
    val notes: String = "",
    val readings: Map<String, String> = emptyMap(),
    val sources: Map<String, String> = emptyMap(),
    /** The [PduTable] id this section uses; "" = decided from its readings. */
    val tableKind: String = "",
    /** The imported office table, as XML; "" when none. */
    val rawCells: String = "",
    /** Imported table cells ("row_col") to the reading id they hold. */
    val cellsRaw: Map<String, String> = emptyMap(),
    /** Flags such as [Pdu.FLAG_ATTENTION], keyed by flag. */
    val flags: Map<String, String> = emptyMap(),
) {
    /** The name shown for the PDU at position [i]. */
    fun title(i: Int): String = name.trim().ifBlank { "PDU ${i + 1}" }

    /**
     * Only the key's presence counts; its value is ignored.
     */
    val needsAttention: Boolean get() = flags.containsKey(Pdu.FLAG_ATTENTION)

    /**
     * Blank values do not count. This keeps an empty section from reading as onlyCarried.
     */
    val hasReadings: Boolean get() = readings.values.any { it.isNotBlank() }

    /** Every reading it holds was carried over from an earlier visit. */
    val onlyCarried: Boolean
        get() = hasReadings && readings.filterValues { it.isNotBlank() }.keys.all { sources[it] == Pdu.CARRIED }

    /** The section with carried readings left out: what was read today. */
    fun today(): PduSection {
        // Carried keys leave both maps, so no source stays behind for a reading that was dropped.
        val carried = sources.filterValues { it == Pdu.CARRIED }.keys
        return copy(readings = readings - carried, sources = sources - carried)
    }
}

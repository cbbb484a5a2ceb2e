package com.rentania.upspm.core.home

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * The office edit of the rebuilt maintenance record.
 */
object WebEdit {
    /**
     * Each value is a string, so units sit either in partName (kPa, mVac, mOhm) or in the value
     * itself ("8s"), and a reader must not assume a number. `note` appears on only two entries, so
     * it has to be treated as optional. The raw string keeps the embedded quotes unescaped.
     */
    const val readingsJson = """[{"id":"r1","partName":"Bypass line loss (diff kPa)","value":"0.4","status":"pass"},{"id":"r2","partName":"Auto-start function","value":"8s","status":"pass"},{"id":"r3","partName":"Battery ripple voltage (mVac)","value":"132","status":"pass","note":"Saved Sep 18 — watch battery 6"},{"id":"r4","partName":"Battery internal resistance (mOhm)","value":"15.8","status":"pass","note":"Saved Sep 18 — watch battery 6"}]"""

    /**
     * The parsed `readings` object. `cells` is the per-row special-cell overlay;
     * `extras` the extra rows.
     */
    @Serializable
    class Readings(
        val title: String,
        val intro: String,
        val introAmber: Boolean,
        // Optional so a record without the job summary still parses.
        val jobNote: String = "",
        val carriedFrom: String = "",
        /** pre-edit base rows */
        val rows: List<com.rentania.upspm.data.FindingRow>,
        val groups: List<com.rentania.upspm.data.RowGroup>,
        // `cells` may be absent from older saved records.
        val cells: List<com.rentania.upspm.data.ReadingCellOut> = emptyList(),
        val extras: List<com.rentania.upspm.data.ExtraRow> = emptyList(),
    )

    /** A row the editor removed. */
    @Serializable
    data class RemovedRow(
        val index: Int,
        val title: String,
        val detail: String,
        val why: String,
        val group: String = "",
        // restore fields, saved as cell values
        val restoreProblem: String = "",
        val free: String = "",
    )

}

package com.rentania.upspm.core.visit

/**
 * Layout of the PDU System Parameters screen: the group/row/column layout the form renders,
 * the flat field list derived from it, and the column headers used to build each field's label.
 *
 * Order is Output, then Input (with its Panel 1/Panel 2 block), then Panel; fields/ids are
 * built in that order.
 */
object PduLayout {

    /** One row of the grid. For a normal row, cells map 1:1 onto the A/B/C/N headers
     *  (null = left blank). For a panel row (panels == true), cells[0] is Panel 1 and
     *  cells[1] is Panel 2, using the "1"/"2" headers instead. A non-null [hints] entry
     *  replaces the header for that cell. */
    data class Row(val label: String, val cells: List<String?>, val panels: Boolean = false,
                   val hints: List<String?> = emptyList())
    /**
     * Rows render in list order, and fields follows that same order.
     */
    data class Group(val title: String, val rows: List<Row>)

    /** Builds a row with the three phase fields `<base>_a/_b/_c`, plus an optional N-column
     *  field [n] whose header is replaced by [hint] when given (e.g. "Hz"). */
    private fun abc(label: String, base: String, n: String? = null, hint: String? = null) = Row(
        label, listOf("${base}_a", "${base}_b", "${base}_c", n),
        hints = if (hint == null) emptyList() else listOf(null, null, null, hint))

    /** Three scalar cells splayed across the A/B/C columns (kVA|kW|PF trios). */
    private fun three(label: String, a: String, b: String, c: String) = Row(label, listOf(a, b, c, null))

    /** A single value in the first column (kWH/m, kWH/y, kWHt). */
    private fun one(label: String, a: String) = Row(label, listOf(a, null, null, null))

    /** Panel 1 | Panel 2 values across the first two columns. */
    private fun panels(label: String, base: String) = Row(label, listOf("pnl1_$base", "pnl2_$base", null, null), panels = true)

    /** Header row with no fields that opens the Panel 1/Panel 2 block of the Input group. */
    val PANEL_HEAD = Row("Panel", listOf(null, null, null, null), panels = true)

    /** Output, Input (including the Panel 1/2 block), then Panel. */
    val groups: List<Group> = listOf(
        Group("Output", listOf(
            abc("V L-L", "out_vll", "out_hz", "Hz"),
            abc("V L-N", "out_vln"),
            three("kVA/kW/PF", "out_kva", "out_kw", "out_pf"),
            abc("Current I1/I2/I3", "out_i"),
            Row("Current IN/IG", listOf("out_i_n", "out_i_g", null, null)),
            abc("V%", "out_vpct", "out_kva_t", "kVA"),
            abc("I%", "out_ipct"),
            abc("THD V", "out_thdv"),
            abc("THD I", "out_thdi"),
            one("kWH/m", "out_kwh_m"),
            one("kWH/y", "out_kwh_y"),
            one("kWHt", "out_kwh")
        )),
        Group("Input", listOf(
            abc("V L-L", "in_vll", "in_hz", "Hz"),
            abc("V L-N", "in_vln"),
            abc("V%", "in_vpct"),
            abc("THD V", "in_thdv"),
            PANEL_HEAD,
            panels("Load %", "load"),
            panels("Vavg", "vavg"),
            panels("Imax", "imax"),
            panels("# BRKS", "brks"),
            panels("kWH/m", "kwhm"),
            panels("kWHt", "kwht"),
            panels("Max V", "maxv"),
            panels("Max I", "maxi")
        )),
        Group("Panel", listOf(
            abc("PNL 1 V", "pnl1_v"),
            abc("PNL 2 V", "pnl2_v"),
            abc("PNL 1 I", "pnl1_i", "pnl1_i_n"),
            abc("PNL 2 I", "pnl2_i", "pnl2_i_n"),
            abc("PNL 1 I%", "pnl1_ipct"),
            abc("PNL 2 I%", "pnl2_ipct"),
            three("PNL 1 kVA/kW/PF", "pnl1_kva", "pnl1_kw", "pnl1_pf"),
            three("PNL 2 kVA/kW/PF", "pnl2_kva", "pnl2_kw", "pnl2_pf")
        ))
    )

    /** Flat field order — each field's label is the group title, the row label and the cell's
     *  header (its [Row.hints] entry if present, else A/B/C/N or 1/2 for panel rows),
     *  e.g. "Output V L-L A" / "Input Imax 1". */
    val fields: List<Pair<String, String>> = groups.flatMap { g ->
        g.rows.flatMap { r ->
            val labels = if (r.panels) listOf("1", "2", "", "") else listOf("A", "B", "C", "N")
            // Header is the hint if one is set for that column, else the A/B/C/N or 1/2 label.
            // Null cells produce no field, so row PANEL_HEAD adds nothing. The result is trimmed
            // so an empty header leaves no trailing space. Example: "out_hz" at index 3 with hint
            // "Hz" gives "Output V L-L Hz". labels has four entries, so a row with more than four
            // cells would throw here.
            r.cells.mapIndexedNotNull { i, id -> id?.let { it to "${g.title} ${r.label} ${(r.hints.getOrNull(i) ?: labels[i])}".trim() } }
        }
    }
    /**
     * Later duplicates of an id collapse into one entry in this set, so the set can be smaller
     * than fields and cannot show a repeated id. Field order lives only in fields.
     */
    val ids: Set<String> = fields.map { it.first }.toSet()

    /** Screen title for the given PDU name. */
    fun title(name: String) = "PDU System Parameters - $name"
}

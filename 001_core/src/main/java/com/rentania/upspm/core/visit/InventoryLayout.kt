package com.rentania.upspm.core.visit

/**
 * Column layout (headers, cell ids and widths) of the PDU inventory table.
 * Columns without an id are not bound to a field.
 */
object InventoryLayout {

    /**
     * A null id leaves the column unbound, so fields and ids skip it.
     */
    data class Column(val head: String, val id: String?, val width: Int)

    const val TITLE = "PDU Preventative Maintenance Information"

    /**
     * Order here is the table's left-to-right column order, and fields and ids keep it; widths sum
     * to 10360. Only Model, the rated volts and amps, and Manufacture Date carry an id.
     */
    val columns: List<Column> = listOf(
        Column("PDU #", null, 720),
        Column("Model", "inv_model", 900),
        Column("Serial No.", null, 900),
        Column("Location", null, 1440),
        Column("Rated Input Volts", "inv_in_v", 720),
        Column("Rated Input Amps", "inv_in_a", 720),
        Column("Rated Output Volts", "inv_out_v", 780),
        Column("Rated Output Amps", "inv_out_a", 720),
        Column("Manufacture Date", "inv_mfg", 1080),
        Column("Notes", null, 2460),
    )

    /** Pairs of (id, header) for every column that has an id. */
    val fields: List<Pair<String, String>> =
        columns.mapNotNull { c -> c.id?.let { it to c.head } }

    /** Ids of all bound columns. */
    val ids: Set<String> = fields.map { it.first }.toSet()

    /** Ids of the columns whose values are treated as text. */
    val textIds: Set<String> = setOf("inv_model", "inv_mfg", "inv_out_v")
}

package com.rentania.upspm.core.visit

/**
 * The RPP "PDU Parameters" (System Parameters) tab: A / B / C measurement rows
 * plus a few text-valued fields, each keyed by an `rpp_*` or shared storage id.
 */
object RppLayout {

    /**
     * This is the display title for the tab.
     */
    const val TITLE = "PDU System Parameters"

    /**
     * Entries with a null id are left out of fields and ids.
     */
    data class Info(val label: String, val id: String?)       // id null => not stored under this layout

    /**
     * For example, abc("in_vll") gives in_vll_a, in_vll_b and in_vll_c.
     */
    private fun abc(base: String) = listOf("${base}_a", "${base}_b", "${base}_c")

    /** General info card fields. */
    val info = listOf(
        Info("Model", "rpp_model"),
        Info("Serial Number", null),
        Info("Breakers used", "rpp_breakers"),
        Info("Manufactured", "rpp_mfg")
    )

    /** One measurement table: columns A, B, C, then the trailing section columns. */
    data class Measure(val label: String, val cells: List<String?>, val extras: List<String>)

    /**
     * Each row lists A, B, C ids followed by three extra cells matching extras in order. A null
     * cell means that column has no stored value.
     */
    val measures = listOf(
        Measure("Input RMS, Freq, kVA, PF", abc("in_vll") + listOf("in_hz","out_kva","out_pf"),
                listOf("Freq", "kVA", "PF")),
        Measure("Amps, kW, In, Ig", abc("out_i") + listOf("out_kw","out_i_n","out_i_g"),
                listOf("kW", "In", "Ig")),
        Measure("Ph-N RMS, Freq, kVA, PF", abc("in_vln") + listOf("rpp_ln_hz","rpp_ln_kva","rpp_ln_pf"),
                listOf("Freq", "kVA", "PF")),
        Measure("% voltage, kW", abc("in_vpct") + listOf(null,"rpp_kwpct",null),
                listOf("", "kW %", "")),
        Measure("% current", abc("out_ipct") + listOf(null,null,null),
                listOf("", "", "")),
        Measure("THD voltage, THD current", abc("in_thdv") + abc("out_thdi"),
                listOf("THD I A","THD I B","THD I C")),
        Measure("Crest, kWh ( /m /y /total )", abc("rpp_crest") + listOf("out_kwh_m","out_kwh_y","out_kwh"),
                listOf("kWh /m", "kWh /y", "kWh total")),
        Measure("Output voltage, freq.", abc("out_vll") + listOf("out_hz",null,null),
                listOf("Freq", "", "")),
        Measure("Out ph-N, freq.", abc("out_vln") + listOf("rpp_out_ln_hz",null,null),
                listOf("Freq", "", "")),
        Measure("Output v%, THD v%", abc("out_vpct") + abc("out_thdv"),
                listOf("THD V A","THD V B","THD V C"))
    )

    /** Two scalar rows, each split into a first and a second value. */
    val halves = listOf(
        Halves("Output crest factor", "rpp_ocf_1", "rpp_ocf_2"),
        Halves("Output current THD %", "rpp_othd_1", "rpp_othd_2")
    )
    /**
     * The labels become "<label> 1" and "<label> 2" in fields.
     */
    data class Halves(val label: String, val first: String, val second: String)

    /** Versions + Thermal Image. */
    val tail = listOf(Info("Versions", "rpp_versions"), Info("Thermal Image", "rpp_thermal"))

    /** Ids whose values are text rather than numbers. */
    val textIds = setOf(
        "rpp_model", "rpp_breakers", "rpp_mfg",
        "rpp_ocf_1", "rpp_ocf_2", "rpp_othd_1", "rpp_othd_2",
        "rpp_versions", "rpp_thermal")

    /** Ordered (storageId, label) pairs. */
    val fields: List<Pair<String, String>> =
        info.mapNotNull { i -> i.id?.let { it to i.label } } +
        measures.flatMap { m ->
            val heads = listOf("A", "B", "C") + m.extras
            // cells and heads must stay the same length (six) because heads[idx] labels cell idx.
            // Null cells are skipped, and the label keeps only the text before the first comma,
            // e.g. "Input RMS Freq" for in_hz.
            m.cells.mapIndexedNotNull { idx, id ->
                id?.let { it to "${m.label.substringBefore(',')} ${heads[idx]}".trim() }
            }
        } +
        halves.flatMap { h -> listOf(h.first to h.label.plus(" 1"), h.second to h.label.plus(" 2")) } +
        tail.mapNotNull { i -> i.id?.let { it to i.label } }

    /**
     * The set drops duplicates and order, so use fields when entry order matters.
     */
    val ids = fields.map { it.first }.toSet()
}

package com.rentania.upspm.core.report

import com.rentania.upspm.core.report.ReadingUnits.Kind

/**
 * The readings layouts of the parameter table: for each UPS family the rows it prints, the
 * field ids they store under (the keys of Visit.parameters), the printed labels, and how a
 * table read back from a report maps onto those ids.
 *
 * A row prints its label and then one value cell per id, in the layout's phase columns
 * ([Layout.heads]); a row with one id prints a single value cell. Menu-coded layouts (the
 * Toshiba 4400 and 1600) print each reading as its three-digit menu code, a label and the value,
 * and store it as `m` + code.
 */
object ParameterLayouts {

    /** One printed row: its label, group, the ids of its value cells (null = a blank cell), the
     *  quantity its values hold, an example value, and the menu code on menu-coded layouts. */
    class Row(
        val label: String,
        val group: String,
        val ids: List<String?>,
        val kind: Kind? = null,
        val hint: String = "",
        val code: String = ""
    )

    /**
     * heads names the value columns of multi-id rows. required lists the groups a PM must read at
     * least one id of.
     */
    class Layout(
        val key: String,
        val title: String,
        val rows: List<Row>,
        val heads: List<String> = listOf("A", "B", "C"),
        val menu: Boolean = false,
        /** Group label -> ids, of which at least one must be read on a PM. */
        val required: List<Pair<String, List<String>>> = emptyList()
    )

    /** A label of the layout's grid and where it prints (row in the table body, column). */
    data class GridLabel(val label: String, val row: Int, val col: Int)

    /**
     * This makes ids base_a, base_b and base_c, e.g. in_vll_a, in_vll_b and in_vll_c.
     */
    private fun abc(label: String, group: String, base: String, kind: Kind?, hint: String) =
        Row(label, group, listOf("${base}_a", "${base}_b", "${base}_c"), kind, hint)

    private fun one(label: String, group: String, id: String, kind: Kind? = null, hint: String = "") =
        Row(label, group, listOf(id), kind, hint)

    /**
     * A menu row stores under "m" + code, e.g. m101. Its code is kept as text to match table cells
     * exactly.
     */
    private fun menu(code: Int, label: String, group: String, kind: Kind?, hint: String) =
        Row(label, group, listOf("m$code"), kind, hint, code.toString())

    private fun ids(base: String) = listOf("${base}_a", "${base}_b", "${base}_c")

    /**
     * These rows are shared by several layouts, so those families store the same readings under
     * the same ids.
     */
    private val INPUT_LL = abc("Input Voltage L-L", "Input", "in_vll", Kind.VOLTS, "480V")
    private val INPUT_LN = abc("Input Voltage L-N", "Input", "in_vln", Kind.VOLTS, "277V")
    private val INPUT_A = abc("Input Current", "Input", "in_amps", Kind.AMPS, "52A")
    private val INPUT_HZ = one("Input Frequency", "Input", "in_hz", Kind.HZ, "60.0Hz")
    private val BYPASS_LL = abc("Bypass Voltage L-L", "Bypass", "byp_vll", Kind.VOLTS, "480V")
    private val BYPASS_HZ = one("Bypass Frequency", "Bypass", "byp_hz", Kind.HZ, "60.0Hz")
    private val OUTPUT_LL = abc("Output Voltage L-L", "Output", "out_vll", Kind.VOLTS, "480V")
    private val OUTPUT_LN = abc("Output Voltage L-N", "Output", "out_vln", Kind.VOLTS, "277V")
    private val OUTPUT_A = abc("Output Current", "Output", "out_amps", Kind.AMPS, "40A")
    private val OUTPUT_KW = abc("Output kW", "Output", "out_kw", Kind.KW, "12.5kW")
    private val OUTPUT_KVA = abc("Output kVA", "Output", "out_kva", Kind.KVA, "13.2kVA")
    private val OUTPUT_HZ = one("Output Frequency", "Output", "out_hz", Kind.HZ, "60.0Hz")
    private val OUTPUT_PF = one("Output Power Factor", "Output", "out_pf", Kind.PF, "0.95")
    private val LOAD = abc("Load %", "Load", "load_pct", Kind.PERCENT, "35%")
    private val BATT_V = one("Battery Voltage", "Battery", "batt_volts", Kind.VOLTS, "545V")
    private val BATT_A = one("Battery Current", "Battery", "batt_amps", Kind.AMPS, "0.5A")
    private val DC_BUS = one("DC Bus Voltage", "Battery", "dc_bus", Kind.VOLTS, "545V")
    private val RUNTIME = one("Battery Runtime", "Battery", "batt_min", Kind.MINUTES, "25 min")
    /**
     * Having no kind, this row holds free text.
     */
    private val EVENTS = one("Event Log", "Events", "event")

    private val STANDARD_REQUIRED = listOf(
        "Input voltage" to ids("in_vll") + ids("in_vln"),
        "Output voltage" to ids("out_vll") + ids("out_vln"),
        "Output current" to ids("out_amps"),
        "Load percent" to ids("load_pct")
    )

    /**
     * Every G9000 row has a single id, so each one prints a single value cell.
     */
    private val G9000_ROWS = listOf(
        one("Load on Inverter", "Status", "load_on_inv"),
        one("Battery Operation", "Status", "bat_op"),
        one("Load on Bypass", "Status", "load_on_byp"),
        one("Overload", "Status", "overload"),
        one("LCD Fault", "Status", "lcd_fault"),
        one("UPS Fault", "Status", "ups_fault"),
        one("Bypass Voltage", "Bypass", "bypass_volts", Kind.VOLTS, "480V"),
        one("Bypass Frequency", "Bypass", "bypass_hz", Kind.HZ, "60.0Hz"),
        one("Bypass AB", "Bypass", "bypass_ab", Kind.VOLTS, "480V"),
        one("Bypass AB Frequency", "Bypass", "bypass_ab_hz", Kind.HZ, "60.0Hz"),
        one("Bypass BC", "Bypass", "bypass_bc", Kind.VOLTS, "480V"),
        one("Bypass CA", "Bypass", "bypass_ca", Kind.VOLTS, "480V"),
        one("DC P-C", "Battery", "dc_pc", Kind.VOLTS, "270V"),
        one("DC C-N", "Battery", "dc_cn", Kind.VOLTS, "270V"),
        one("Input Voltage", "Input", "input_volts", Kind.VOLTS, "480V"),
        one("Input Frequency", "Input", "input_hz", Kind.HZ, "60.0Hz"),
        one("Input AB", "Input", "input_ab", Kind.VOLTS, "480V"),
        one("Input AB Frequency", "Input", "input_ab_hz", Kind.HZ, "60.0Hz"),
        one("Input BC", "Input", "input_bc", Kind.VOLTS, "480V"),
        one("Input CA", "Input", "input_ca", Kind.VOLTS, "480V"),
        one("Battery Voltage", "Battery", "battery_volts", Kind.VOLTS, "540V"),
        one("Battery Current", "Battery", "battery_amps", Kind.AMPS, "0.0A"),
        one("Battery 2 Voltage", "Battery", "battery_volts2", Kind.VOLTS, "540V"),
        one("Battery 2 Current", "Battery", "battery_amps2", Kind.AMPS, "0.0A"),
        one("Battery Remaining", "Battery", "battery_remain", Kind.MINUTES, "25 min"),
        one("Battery Operation Times", "Battery", "batt_op_times"),
        one("Battery Operation Time", "Battery", "batt_op_hms"),
        one("Output Voltage", "Output", "output_volts", Kind.VOLTS, "480V"),
        one("Output Current", "Output", "output_amps", Kind.AMPS, "40A"),
        one("Output AB", "Output", "output_ab", Kind.VOLTS, "480V"),
        one("Output AB Frequency", "Output", "output_ab_hz", Kind.HZ, "60.0Hz"),
        one("Output BC", "Output", "output_bc", Kind.VOLTS, "480V"),
        one("Output CA", "Output", "output_ca", Kind.VOLTS, "480V"),
        one("Output kW", "Output", "output_kw", Kind.KW, "45kW"),
        one("Output Load %", "Load", "output_load_percent", Kind.PERCENT, "35%"),
        one("Power Factor", "Output", "pf", Kind.PF, "0.95"),
        one("Power Factor Lead/Lag", "Output", "pf_lead_lag"),
        one("Current A", "Output", "current_a", Kind.AMPS, "40A"),
        one("Current A %", "Load", "current_a_percent", Kind.PERCENT, "35%"),
        one("Current B", "Output", "current_b", Kind.AMPS, "40A"),
        one("Current B %", "Load", "current_b_percent", Kind.PERCENT, "35%"),
        one("Current C", "Output", "current_c", Kind.AMPS, "40A"),
        one("Current C %", "Load", "current_c_percent", Kind.PERCENT, "35%"),
        one("Remote/Local", "Status", "remote_local"),
        one("Time Updated", "Status", "time_updated"),
        one("Date Correct", "Status", "date_correct"),
        EVENTS
    )

    /** Readings the menu-coded tables print by label, without a menu code. */
    private val MENU_MEASURED = listOf(
        one("Total Battery Voltage", "Battery", "meas_total_volts", Kind.VOLTS, "540V"),
        one("Total Current", "Battery", "meas_total_current", Kind.AMPS, "0.0A"),
        one("AC Ripple Current 1", "Battery", "meas_ripple_1", Kind.AMPS, "1.2A"),
        one("AC Ripple Current 2", "Battery", "meas_ripple_2", Kind.AMPS, "1.2A"),
        one("Review Operation Records", "Status", "op_records"),
        one("Review Fault Records", "Status", "fault_records"),
        one("Batt Ins Date", "Battery", "batt_ins_date")
    )

    /**
     * The MENU_MEASURED rows added at the end have no code. They are printed and matched by label.
     */
    private val T4400_ROWS = listOf(
        menu(101, "Input Voltage R-S", "Input", Kind.VOLTS, "480V"),
        menu(102, "Input Voltage S-T", "Input", Kind.VOLTS, "480V"),
        menu(103, "Input Voltage T-R", "Input", Kind.VOLTS, "480V"),
        menu(104, "Input Voltage R-N", "Input", Kind.VOLTS, "277V"),
        menu(105, "Input Voltage S-N", "Input", Kind.VOLTS, "277V"),
        menu(106, "Input Voltage T-N", "Input", Kind.VOLTS, "277V"),
        menu(110, "Input Frequency", "Input", Kind.HZ, "60.0Hz"),
        menu(124, "Input Current R", "Input", Kind.AMPS, "52A"),
        menu(125, "Input Current S", "Input", Kind.AMPS, "52A"),
        menu(126, "Input Current T", "Input", Kind.AMPS, "52A"),
        menu(201, "Output Voltage U-V", "Output", Kind.VOLTS, "480V"),
        menu(202, "Output Voltage V-W", "Output", Kind.VOLTS, "480V"),
        menu(203, "Output Voltage W-U", "Output", Kind.VOLTS, "480V"),
        menu(204, "Output Voltage U-N", "Output", Kind.VOLTS, "277V"),
        menu(205, "Output Voltage V-N", "Output", Kind.VOLTS, "277V"),
        menu(206, "Output Voltage W-N", "Output", Kind.VOLTS, "277V"),
        menu(207, "Output Current U", "Output", Kind.AMPS, "40A"),
        menu(208, "Output Current V", "Output", Kind.AMPS, "40A"),
        menu(209, "Output Current W", "Output", Kind.AMPS, "40A"),
        menu(210, "Output Frequency", "Output", Kind.HZ, "60.0Hz"),
        menu(213, "Output Power", "Output", Kind.KW, "45kW"),
        menu(228, "Output Load", "Load", Kind.PERCENT, "35%"),
        menu(236, "Output Power Factor", "Output", Kind.PF, "0.95"),
        menu(301, "Bypass Voltage R-S", "Bypass", Kind.VOLTS, "480V"),
        menu(302, "Bypass Voltage S-T", "Bypass", Kind.VOLTS, "480V"),
        menu(303, "Bypass Voltage T-R", "Bypass", Kind.VOLTS, "480V"),
        menu(310, "Bypass Frequency", "Bypass", Kind.HZ, "60.0Hz"),
        menu(401, "DC Bus Voltage", "Battery", Kind.VOLTS, "540V"),
        menu(501, "Battery Voltage", "Battery", Kind.VOLTS, "540V"),
        menu(502, "Battery Current", "Battery", Kind.AMPS, "0.0A"),
        menu(506, "Charger Status", "Battery", null, "")
    ) + MENU_MEASURED

    private val T1600_ROWS = listOf(
        menu(103, "Input Voltage", "Input", Kind.VOLTS, "208V"),
        menu(104, "Input Current", "Input", Kind.AMPS, "30A"),
        menu(105, "Input Frequency", "Input", Kind.HZ, "60.0Hz"),
        menu(106, "Input Power", "Input", Kind.W, "5200W"),
        menu(203, "Output Voltage", "Output", Kind.VOLTS, "120V"),
        menu(204, "Output Current", "Output", Kind.AMPS, "25A"),
        menu(205, "Output Frequency", "Output", Kind.HZ, "60.0Hz"),
        menu(206, "Output Power", "Output", Kind.W, "3000W"),
        menu(207, "Output Apparent Power", "Output", Kind.VA, "3200VA"),
        menu(209, "Output Load", "Load", Kind.PERCENT, "35%"),
        menu(303, "Bypass Voltage", "Bypass", Kind.VOLTS, "120V"),
        menu(305, "Bypass Frequency", "Bypass", Kind.HZ, "60.0Hz"),
        menu(401, "DC Bus Voltage", "Battery", Kind.VOLTS, "216V"),
        menu(501, "Battery Voltage", "Battery", Kind.VOLTS, "216V"),
        menu(503, "Battery Current", "Battery", Kind.AMPS, "0.0A"),
        menu(505, "Battery Runtime", "Battery", Kind.MINUTES, "25 min"),
        menu(506, "Charger Status", "Battery", null, "")
    ) + MENU_MEASURED

    /**
     * associateBy keys each layout by its key. A repeated key would keep only the later layout.
     */
    private val LAYOUTS: Map<String, Layout> = listOf(
        Layout("generic", "UPS Parameters", listOf(
            INPUT_LL, INPUT_LN, INPUT_A, INPUT_HZ, BYPASS_LL, BYPASS_HZ,
            OUTPUT_LL, OUTPUT_LN, OUTPUT_A, OUTPUT_KW, OUTPUT_KVA, OUTPUT_HZ, OUTPUT_PF,
            LOAD, BATT_V, BATT_A, DC_BUS, RUNTIME, EVENTS
        ), required = STANDARD_REQUIRED),
        Layout("toshiba-g9000", "Toshiba G9000 Parameters", G9000_ROWS, required = listOf(
            "Input voltage" to listOf("input_ab", "input_bc", "input_ca", "input_volts"),
            "Output voltage" to listOf("output_ab", "output_bc", "output_ca", "output_volts"),
            "Output current" to listOf("current_a", "current_b", "current_c", "output_amps"),
            "Load percent" to listOf("output_load_percent", "current_a_percent", "current_b_percent", "current_c_percent")
        )),
        Layout("toshiba-4400", "Toshiba 4400 Parameters", T4400_ROWS, menu = true, required = listOf(
            "Input voltage" to listOf("m101", "m102", "m103"),
            "Output voltage" to listOf("m201", "m202", "m203"),
            "Output current" to listOf("m207", "m208", "m209"),
            "Load percent" to listOf("m228")
        )),
        Layout("toshiba-1600", "Toshiba 1600 Parameters", T1600_ROWS, menu = true, required = listOf(
            "Input voltage" to listOf("m103"),
            "Output voltage" to listOf("m203"),
            "Output current" to listOf("m204"),
            "Load percent" to listOf("m209")
        )),
        Layout("eaton-blade", "Eaton BladeUPS Parameters", listOf(
            INPUT_LL, INPUT_A, INPUT_HZ, OUTPUT_LL, OUTPUT_LN, OUTPUT_A, OUTPUT_KW, OUTPUT_HZ,
            LOAD, BATT_V, RUNTIME, EVENTS
        ), required = STANDARD_REQUIRED),
        Layout("mge-8000-btc", "MGE EPS 8000 Bypass Tie Cabinet Parameters", listOf(
            BYPASS_LL, BYPASS_HZ, OUTPUT_LL, OUTPUT_LN, OUTPUT_A, OUTPUT_KW, OUTPUT_KVA, OUTPUT_HZ,
            LOAD, EVENTS
        ), required = listOf(
            "Output voltage" to ids("out_vll") + ids("out_vln"),
            "Output current" to ids("out_amps"),
            "Load percent" to ids("load_pct")
        )),
        Layout("liebert-610", "Liebert Series 600 / 610 Parameters", listOf(
            INPUT_LL, INPUT_A, INPUT_HZ, BYPASS_LL, OUTPUT_LL, OUTPUT_LN, OUTPUT_A, OUTPUT_KW,
            OUTPUT_KVA, OUTPUT_HZ, LOAD, BATT_V, BATT_A, DC_BUS, EVENTS
        ), required = STANDARD_REQUIRED),
        Layout("liebert-npower", "Liebert NPower Parameters", listOf(
            INPUT_LL, INPUT_A, INPUT_HZ, BYPASS_LL, OUTPUT_LL, OUTPUT_LN, OUTPUT_A, OUTPUT_KW,
            OUTPUT_KVA, OUTPUT_PF, OUTPUT_HZ, LOAD, BATT_V, BATT_A, RUNTIME, EVENTS
        ), required = STANDARD_REQUIRED),
        Layout("liebert-sts", "Liebert STS Parameters", listOf(
            one("Preferred Source", "Status", "pref_source"),
            abc("Source 1 Voltage L-L", "Source 1", "s1_vll", Kind.VOLTS, "480V"),
            abc("Source 2 Voltage L-L", "Source 2", "s2_vll", Kind.VOLTS, "480V"),
            abc("Output Current", "Output", "out_amps", Kind.AMPS, "40A"),
            abc("Output kW", "Output", "out_kw", Kind.KW, "12.5kW"),
            LOAD, EVENTS
        ), required = listOf(
            "Output current" to ids("out_amps"),
            "Load percent" to ids("load_pct")
        )),
        Layout("powerware-9390", "Powerware 9390 Parameters", listOf(
            abc("Input V12 V23 V31", "Input", "in_vll", Kind.VOLTS, "480V"), INPUT_A, INPUT_HZ,
            abc("Bypass V12 V23 V31", "Bypass", "byp_vll", Kind.VOLTS, "480V"),
            abc("Output V12 V23 V31", "Output", "out_vll", Kind.VOLTS, "480V"), OUTPUT_A, OUTPUT_KW,
            OUTPUT_KVA, OUTPUT_HZ, LOAD, BATT_V, BATT_A, EVENTS
        ), required = STANDARD_REQUIRED)
    ).associateBy { it.key }

    /** The layout of [key]; an unknown key reads as the generic layout. */
    internal fun layout(key: String): Layout = LAYOUTS[key] ?: LAYOUTS.getValue("generic")

    /** Every layout key. */
    val keys: Set<String> = LAYOUTS.keys

    /**
     * This returns the same keys as keys.
     */
    fun layoutKeys(): Collection<String> = LAYOUTS.keys

    /** The table's printed title (token p.layout_title). */
    fun title(key: String): String = layout(key).title

    fun isMenuCoded(key: String): Boolean = layout(key).menu

    /**
     * The layout's readings in printed order. With [thirdIsTotal] the third phase column of a
     * split-phase unit is the total of the two phases, and its fields are labelled so.
     */
    fun fields(key: String, thirdIsTotal: Boolean = false): List<ParameterField> {
        val l = layout(key)
        return l.rows.flatMap { row ->
            row.ids.mapIndexedNotNull { i, id ->
                id?.let { ParameterField(it, fieldLabel(l, row, i, thirdIsTotal), row.group, row.hint) }
            }
        }.distinctBy { it.id }
    }

    private fun fieldLabel(l: Layout, row: Row, i: Int, thirdIsTotal: Boolean): String {
        // A single-id row prints its bare label. Others append their column head, e.g. "Input
        // Current B".
        if (row.ids.size == 1) return row.label
        val id = row.ids[i].orEmpty()
        // "Total" replaces the third head only for an id ending in _c, e.g. "Load % Total".
        // Columns past heads are numbered from 1.
        val head = if (thirdIsTotal && i == 2 && id.endsWith("_c")) "Total" else l.heads.getOrElse(i) { "${i + 1}" }
        return "${row.label} $head"
    }

    /**
     * The label a reading prints under: the label read off the display with it when there is
     * one, else the layout's label, else (menu items the layout does not list) "Menu NNN", else
     * the id itself.
     */
    fun label(key: String, id: String, labels: Map<String, String>): String =
        labels[id]?.trim()?.takeIf { it.isNotBlank() }
            ?: fields(key).firstOrNull { it.id == id }?.label
            ?: Regex("^m(\\d{3})$").find(id)?.let { "Menu ${it.groupValues[1]}" }
            ?: id

    /** Group label -> the ids of which at least one must be read. */
    fun required(key: String): List<Pair<String, List<String>>> = layout(key).required

    /** The quantity a field's values hold, null for text fields and unknown ids. */
    internal fun kindOf(key: String, id: String): Kind? =
        layout(key).rows.firstOrNull { id in it.ids }?.kind

    /** The layout's row labels, with their row in the table body and their column. */
    fun labelGrid(key: String): List<GridLabel> {
        val l = layout(key)
        return l.rows.mapIndexed { i, r ->
            if (l.menu && r.code.isNotBlank()) GridLabel(r.label, i / 2 + 1, (i % 2) * 3 + 1)
            else GridLabel(r.label, i + 1, 0)
        }
    }

    /**
     * Where each reading of [key] sits in a table read back as cell texts: (row, column) -> id.
     * A cell holding a row's label places that row's ids in the cells right after it; on
     * menu-coded layouts a cell holding a menu code places `m`+code two cells on (code, label,
     * value). [strict] takes only labels that match whole; otherwise a cell that begins with a
     * label (e.g. "Input Current (A)") matches the longest such label. [cols], the grid column
     * each cell starts at, lets a value cell be found past cells merged over from rows above.
     */
    fun gridPositions(
        texts: List<List<String>>,
        key: String,
        strict: Boolean = false,
        cols: List<List<Int>>? = null
    ): Map<Pair<Int, Int>, String> {
        val l = layout(key)
        val out = LinkedHashMap<Pair<Int, Int>, String>()
        // On menu layouts coded rows are found only by their code. Label lookup covers the
        // codeless rows alone.
        val byLabel = l.rows.filter { it.code.isBlank() || !l.menu }.associateBy { norm(it.label) }
        val byCode = if (l.menu) l.rows.filter { it.code.isNotBlank() }.associateBy { it.code } else emptyMap()
        for (r in texts.indices) {
            val row = texts[r]
            for (c in row.indices) {
                val t = row[c].trim()
                if (t.isEmpty()) continue
                val coded = byCode[t]
                if (coded != null) {
                    // The value sits two cells past the code. putIfAbsent lets the first match of
                    // a cell win, and a code in the last two cells places nothing.
                    if (c + 2 < row.size) out.putIfAbsent(r to (c + 2), coded.ids[0]!!)
                    continue
                }
                val n = norm(t)
                // Text made only of punctuation or spaces normalises to nothing and matches no
                // label.
                if (n.isEmpty()) continue
                // A prefix must be at least 4 characters, and the longest one wins. "Input Current
                // (A)" normalises to "inputcurrenta" and matches "inputcurrent".
                val def = byLabel[n] ?: if (strict) null else byLabel.entries
                    .filter { n.startsWith(it.key) && it.key.length >= 4 }
                    .maxByOrNull { it.key.length }?.value
                def ?: continue
                // The grid starts are used only when the row has one start per cell.
                val starts = cols?.getOrNull(r)
                def.ids.forEachIndexed { i, id ->
                    if (id == null) return@forEachIndexed
                    // By grid column when the starts are known: the i-th value column after the
                    // label's own cell; else simply the i-th cell after it.
                    val cc = if (starts != null && starts.size == row.size) {
                        // With starts [0, 2, 3, 4] and a label at cell 0 spanning 2 columns, value
                        // i is looked for at grid column 2 + i, which is cell 1 for i = 0.
                        val want = starts[c] + spanOf(starts, c) + i
                        // If no cell starts at that column, for instance because it is merged
                        // away, this falls back to counting cells.
                        starts.indexOf(want).takeIf { it > c } ?: (c + 1 + i)
                    } else c + 1 + i
                    if (cc < row.size) out.putIfAbsent(r to cc, id)
                }
            }
        }
        return out
    }

    private fun spanOf(starts: List<Int>, c: Int): Int =
        if (c + 1 < starts.size) (starts[c + 1] - starts[c]).coerceAtLeast(1) else 1

    /** Every label any layout prints, compared as [norm] forms. */
    private val ALL_LABELS: Set<String> by lazy {
        // This holds both the row labels and the per-column field labels, e.g. "inputcurrenta",
        // and is built on first use.
        LAYOUTS.values.flatMap { l -> l.rows.map { norm(it.label) } + fields(l.key).map { norm(it.label) } }
            .filter { it.isNotEmpty() }.toSet()
    }

    /** Whether cell [c] of a table row is a label cell, never a reading. */
    fun isLabelCell(row: List<String>, c: Int): Boolean {
        val t = row.getOrNull(c)?.trim().orEmpty()
        return t.isNotEmpty() && looksLikeLabel(t)
    }

    /** Text that is one of the layouts' labels, or a label written with a closing colon. */
    fun looksLikeLabel(s: String): Boolean {
        val t = s.trim()
        if (t.isEmpty()) return false
        if (norm(t) in ALL_LABELS) return true
        // The three-letter minimum keeps short text such as "A:" or "%:" from counting as a label.
        return t.endsWith(":") && t.count { it.isLetter() } >= 3
    }

    private val UNIT_CELL = Regex(
        "(?i)^\\(?\\s*(v|vac|vdc|volts?|a|amps?|aac|adc|hz|kw|kva|w|va|%|pf|min|mins|minutes|kwh|°c|°f)\\s*\\)?$"
    )

    /** A cell that holds only a unit ("V", "(A)", "Hz", "kVA", "%"). */
    fun isUnitCell(s: String): Boolean = UNIT_CELL.matches(s.trim())

    /** A column heading naming a total rather than a phase. */
    fun isTotalHeading(s: String): Boolean =
        Regex("(?i)^(total|totals|tot\\.?|sum|total\\s+(load|kw|kva|amps|current|power))$").matches(s.trim())

    /**
     * "Phase", "Ph" or "Ph." and any spaces after them are stripped before the heading is looked
     * up.
     */
    private val PHASE_PREFIX = Regex("(?i)^(phase|ph\\.?)\\s*")

    /**
     * The phase a column heading names: (0, 1 or 2 for A/B/C, whether it is line-to-line).
     * "A", "L1", "Phase 1", "Ph A" are phase A; "AB", "A-B", "L1-L2", "V12" are line A-B, and
     * so on round. A bare digit is a phase only after "Phase"/"Ph". Null for anything else.
     */
    fun phaseOf(s: String): Pair<Int, Boolean>? {
        val raw = s.trim()
        val prefixed = PHASE_PREFIX.containsMatchIn(raw)
        // Spaces, hyphens and slashes are removed: "L1-L2" becomes "l1l2" and "A/B" becomes "ab".
        val t = raw.replace(PHASE_PREFIX, "").lowercase().replace(Regex("[\\s\\-/]"), "")
        if (t.isEmpty()) return null
        val single = mapOf("a" to 0, "b" to 1, "c" to 2, "l1" to 0, "l2" to 1, "l3" to 2)
        single[t]?.let { return it to false }
        // A bare "1", "2" or "3" names a phase only when it followed a phase word, so a plain
        // number heading gives null.
        if (prefixed) mapOf("1" to 0, "2" to 1, "3" to 2)[t]?.let { return it to false }
        // Reversed pairs such as "ba" map to the same line as "ab".
        val line = mapOf(
            "ab" to 0, "l1l2" to 0, "v12" to 0, "12" to 0, "ba" to 0,
            "bc" to 1, "l2l3" to 1, "v23" to 1, "23" to 1, "cb" to 1,
            "ca" to 2, "l3l1" to 2, "v31" to 2, "31" to 2, "ac" to 2
        )
        // Bare digit pairs ("12") read as lines only after a phase word, like bare digits.
        if (!prefixed && t.all { it.isDigit() }) return null
        return line[t]?.let { it to true }
    }

    /** The quantity a bare unit label names ("A" -> "amps", "kW" -> "kw"); null otherwise. */
    fun unitQuantity(label: String): String? {
        if (!isUnitCell(label)) return null
        // Parentheses and spaces are trimmed, so "(A)" becomes "a".
        val u = label.trim().trim('(', ')').trim().lowercase()
        return when (u) {
            "v", "vac", "vdc", "volt", "volts" -> "volts"
            "a", "amp", "amps", "aac", "adc" -> "amps"
            "hz" -> "hz"
            "kw" -> "kw"
            "kva" -> "kva"
            "w" -> "w"
            "va" -> "va"
            "%" -> "percent"
            "pf" -> "pf"
            "min", "mins", "minutes" -> "minutes"
            else -> null
        }
    }

    /**
     * The quantity a row label names ("Output Current" -> "amps", "Output kW" -> "kw", "Load %"
     * -> "percent"), null when it names none or names a side other than [side] ("in", "byp",
     * "out", "batt").
     */
    fun quantityOf(label: String, side: String = "out"): String? {
        val l = label.lowercase()
        val named = when {
            // The sides are tested in order: bypass before input, and battery or dc before output.
            // "load" and "inverter" count as output.
            Regex("\\bbypass\\b|\\bbyp\\b").containsMatchIn(l) -> "byp"
            Regex("\\binput\\b|\\bin\\b|\\brectifier\\b").containsMatchIn(l) -> "in"
            Regex("\\bbatt|\\bdc\\b").containsMatchIn(l) -> "batt"
            Regex("\\boutput\\b|\\bout\\b|\\bload\\b|\\binverter\\b").containsMatchIn(l) -> "out"
            else -> null
        }
        // A label that names no side passes for any side. "Input Current" with side "out" gives
        // null.
        if (named != null && named != side) return null
        // The order matters: "Current A %" gives "amps", because current is tested before %.
        return when {
            l.contains("kva") -> "kva"
            Regex("\\bkw\\b|kilowatt").containsMatchIn(l) -> "kw"
            Regex("power factor|\\bpf\\b").containsMatchIn(l) -> "pf"
            Regex("current|\\bamps?\\b").containsMatchIn(l) -> "amps"
            Regex("volt|\\bv\\b").containsMatchIn(l) -> "volts"
            Regex("freq|\\bhz\\b").containsMatchIn(l) -> "hz"
            Regex("%|percent|\\bload\\b").containsMatchIn(l) -> "percent"
            else -> null
        }
    }

    /** Comparable label form: lowercase letters and digits only, "%" kept. */
    private fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9%]"), "")
}

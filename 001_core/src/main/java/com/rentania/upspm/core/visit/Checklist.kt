package com.rentania.upspm.core.visit

/**
 * The operator checklist: the items asked on a visit (the built-in list, or the company's own
 * through [use]; PDUs have their own), what counts as a normal answer, and the comments carried
 * from the last report.
 */
object Checklist {

    private fun item(id: String, text: String, column: Int, vararg picks: String) =
        ChecklistItem(id, text, column, if (picks.isEmpty()) listOf("Good", "N/A") else picks.toList())

    /** The built-in UPS checklist. */
    val BUILT_IN: List<ChecklistItem> = listOf(
        item("concerns", "Discuss client concerns", 1, "None reported", "N/A"),
        item("breakers_labeled", "Breakers labeled", 1, "Yes", "No", "N/A"),
        item("environment", "Environment", 1, "Clean, cool and dry", "N/A"),
        item("system_status", "System status", 1, "Normal", "On bypass", "N/A"),
        item("record_parameters", "Record operating parameters", 1, "Recorded", "N/A"),
        item("event_logs", "Review event history logs", 1, "Reviewed", "N/A"),
        item("static_switch", "Static switch transfer to bypass", 1),
        item("hc_connections", "Check high-current power and battery connections", 1),
        item("thermal_scan", "Thermal scan", 1, "No hot spots", "N/A"),
        item("dc_capacitors", "Inspect DC capacitors", 1),
        item("transistors", "Inspect rectifier and inverter transistors", 1),
        item("transfer", "Transfer and re-transfer", 1),
        item("sync", "Inverter and bypass synchronization", 1),
        item("rectifier", "Rectifier and charger", 1),
        item("harmonic_filter", "Harmonic filter", 1),
        item("batt_connections", "Battery connections", 1),
        item("batt_condition", "Battery leaking, swelling or venting", 1, "None", "N/A"),
        item("batt_date", "Battery date", 1, "Recorded", "N/A"),
        item("batt_test", "Battery test", 1, "Pass", "N/A"),
        item("power_check", "Power check", 1),
        item("remote_alarms", "Remote alarms and communication", 2),
        item("other_tests", "Other tests", 2, "None", "N/A"),
        item("one_line", "One-line diagram and bypass procedures posted", 2, "Yes", "No", "N/A"),
        item("displays", "Displays", 2),
        item("calibration", "Calibration", 2, "Within tolerance", "N/A"),
        item("covers", "Interior components", 2),
        item("cables", "Cables and plugs", 2),
        item("ac_capacitors", "Inspect AC capacitors", 2),
        item("cleaning", "Internal cleaning", 2, "Cleaned", "N/A"),
        item("self_tests", "Self-tests", 2, "Pass", "N/A"),
        item("power_supplies", "Power supplies", 2),
        item("balanced_input", "Input current balance", 2, "Balanced", "N/A"),
        item("fans", "Fans", 2),
        item("terminal_corrosion", "Battery terminal corrosion", 2, "None", "N/A"),
        item("ground_fault", "Battery ground fault", 2, "None", "N/A"),
        item("rack", "Battery rack or cabinet", 2),
        item("ripple", "Charger ripple current", 2, "Within tolerance", "N/A"),
        item("params_normal", "System parameters normal", 2, "Yes", "No"),
        item("sticker", "Service record sticker", 2, "Applied", "N/A"),
    )

    /** The PDU checklist. */
    val PDU_ITEMS: List<ChecklistItem> = listOf(
        item("pdu_concerns", "Discuss client concerns", 1, "None reported", "N/A"),
        item("pdu_environment", "Environment", 1, "Clean, cool and dry", "N/A"),
        item("pdu_status", "System status", 1, "Normal", "N/A"),
        item("pdu_display", "Display and alarms", 1),
        item("pdu_record", "Record operating parameters", 1, "Recorded", "N/A"),
        item("pdu_connections", "Breakers and connections", 1),
        item("pdu_thermal", "Thermal scan", 1, "No hot spots", "N/A"),
        item("pdu_transformer", "Transformer", 2),
        item("pdu_neutral_ground", "Neutral and ground current", 2, "Within tolerance", "N/A"),
        item("pdu_balance", "Panel load balance", 2, "Balanced", "N/A"),
        item("pdu_breaker_load", "Breakers under 80% load", 2, "Yes", "No", "N/A"),
        item("pdu_labels", "Labels, panel schedules and EPO", 2),
        item("pdu_cleaning", "Cleaning", 2, "Cleaned", "N/A"),
        item("pdu_params_normal", "System parameters normal", 2, "Yes", "No"),
        item("pdu_other", "Other tests", 2, "None", "N/A"),
    )

    /** The UPS checklist in use: the company's own, or the built-in list. */
    @Volatile
    var items: List<ChecklistItem> = BUILT_IN
        private set

    /** Every known item, UPS and PDU, by id. */
    val byId: Map<String, ChecklistItem> get() = (PDU_ITEMS + items).associateBy { it.id }

    /** Takes a company's checklist into use; an empty list goes back to the built-in one. */
    fun use(list: List<ChecklistItem>) {
        items = list.ifEmpty { BUILT_IN }
    }

    fun itemsFor(u: UpsUnit): List<ChecklistItem> = if (u.isPdu) PDU_ITEMS else items

    fun blankEntries(): List<ChecklistEntry> = items.map { ChecklistEntry(it.id) }

    fun blankEntriesFor(u: UpsUnit): List<ChecklistEntry> = itemsFor(u).map { ChecklistEntry(it.id) }

    /** The answer the mark-all switch fills in: the item's first quick pick. */
    fun normalAnswer(item: ChecklistItem, unit: UpsUnit): String =
        item.quickPicks.firstOrNull { it.isNotBlank() && !it.equals("N/A", true) } ?: "Good"

    private val POSITIVE = Regex(
        """(?i)^(good|ok|okay|normal|fine|pass(ed)?|clean(ed)?|checked|tested|satisfactory|acceptable|""" +
            """yes|none( reported| found| noted)?|no (issues?|problems?|concerns?|alarms?|faults?|hot ?spots?)( found| noted| reported)?|""" +
            """n/?a|complete(d)?|recorded|reviewed|applied|balanced|posted|labell?ed|within (spec|specs|tolerance|limits)|""" +
            """all good|in good (condition|order)|clean,? cool,? and dry|tight|torqued)\b""",
    )

    private val NEGATIVE = Regex(
        """(?i)\b(not|fail(ed|s|ure)?|bad|leak(ing|s)?|corro(ded|sion)|replace(d|ment)?|damaged?|fault(y)?|""" +
            """alarms? (on|active|present)|missing|dirty|worn|crack(ed)?|swell(ing|ed)?|hot|loose|high|low|recommend)\b""",
    )

    /** [comment] says all is well with [item]: its normal answer, or a plain positive reply. */
    fun positive(item: ChecklistItem, comment: String, unit: UpsUnit): Boolean {
        val c = comment.trim().trimEnd('.', ' ')
        if (c.isEmpty()) return false
        if (c.equals(normalAnswer(item, unit).trim().trimEnd('.'), ignoreCase = true)) return true
        if (item.quickPicks.firstOrNull()?.trim()?.trimEnd('.')?.equals(c, ignoreCase = true) == true) return true
        val rest = c.replace(Regex("""(?i)\bno (issues?|problems?|concerns?|alarms?|faults?|hot ?spots?)\b"""), "")
        return POSITIVE.containsMatchIn(c) && !NEGATIVE.containsMatchIn(rest)
    }

    /** The comments of the earlier report's checklist, by item id; empty = nothing earlier. */
    data class Earlier(
        val comments: Map<String, String> = emptyMap(),
        val visitId: String = "",
        val date: String = "",
    )

    /** The earlier checklist for [v]: the visit it carried from, else the unit's previous visit. */
    fun earlier(v: Visit, carriedFrom: Visit?, unitVisits: List<Visit>): Earlier {
        val from = carriedFrom?.takeIf { it.id != v.id } ?: VisitFactory.previousFor(v, unitVisits) ?: return Earlier()
        return Earlier(
            comments = from.checklist.filter { it.comment.isNotBlank() }.associate { it.itemId to it.comment },
            visitId = from.id,
            date = from.startedAt,
        )
    }

    /** [e]'s comment is still the carried one (or the earlier report's), not kept or typed anew. */
    fun stillCarried(e: ChecklistEntry, earlier: Map<String, String>): Boolean {
        val c = e.comment.trim()
        if (c.isEmpty() || e.keptComment.isNotBlank() && e.keptComment == e.comment) return false
        return (e.carriedComment.isNotBlank() && c == e.carriedComment.trim()) ||
            earlier[e.itemId]?.trim()?.let { it.isNotEmpty() && it == c } == true
    }

    fun stillCarried(e: ChecklistEntry, earlier: Earlier): Boolean = stillCarried(e, earlier.comments)

    /** The result of the mark-all switch: the entries, how many it filled, of them blank and carried. */
    data class MarkAll(
        val entries: List<ChecklistEntry>,
        val count: Int,
        val blank: Int,
        val carried: Int,
    )

    /**
     * Fills every blank or still-carried entry of the unit's list with its normal answer, keeping
     * what it had in [ChecklistEntry.beforeNormal] so [unmarkAll] can put it back. Typed answers
     * stay.
     */
    fun markAllNormal(entries: List<ChecklistEntry>, unit: UpsUnit, earlier: Earlier): MarkAll {
        val list = itemsFor(unit)
        val by = entries.associateBy { it.itemId }
        var blank = 0
        var carried = 0
        val marked = list.map { item ->
            val e = by[item.id] ?: ChecklistEntry(item.id)
            when {
                e.beforeNormal != null -> e
                e.comment.isBlank() -> {
                    blank++
                    e.copy(comment = normalAnswer(item, unit), flagged = false, beforeNormal = e.comment)
                }
                stillCarried(e, earlier) -> {
                    carried++
                    e.copy(comment = normalAnswer(item, unit), flagged = false, beforeNormal = e.comment)
                }
                else -> e
            }
        }
        val others = entries.filter { e -> list.none { it.id == e.itemId } }
        return MarkAll(marked + others, blank + carried, blank, carried)
    }

    /** Puts back what the mark-all switch replaced; returns the entries and how many came back. */
    fun unmarkAll(entries: List<ChecklistEntry>, unit: UpsUnit): Pair<List<ChecklistEntry>, Int> {
        var n = 0
        val out = entries.map { e ->
            val before = e.beforeNormal ?: return@map e
            n++
            e.copy(comment = before, beforeNormal = null)
        }
        val ids = itemsFor(unit).map { it.id }.toSet()
        return out.sortedBy { if (it.itemId in ids) 0 else 1 } to n
    }

    /** Confirms entry [id]'s comment as this visit's answer, so it no longer counts as carried. */
    fun keep(entries: List<ChecklistEntry>, id: String): List<ChecklistEntry> =
        entries.map { if (it.itemId == id) it.copy(keptComment = it.comment) else it }

    /** A carried comment the technician has not confirmed yet. */
    data class CarriedAsk(val itemId: String, val comment: String, val line: String)

    /** The comments that still stand as carried from the earlier report, each with its item. */
    fun unconfirmedCarried(v: Visit, earlier: Earlier): List<CarriedAsk> {
        val list = itemsFor(v.unit)
        return v.checklist.filter { it.beforeNormal == null && stillCarried(it, earlier) }.map { e ->
            val text = list.firstOrNull { it.id == e.itemId }?.text ?: byId[e.itemId]?.text ?: e.itemId
            CarriedAsk(e.itemId, e.comment, "${text.trimEnd('.', ' ')}: ${e.comment.trim()}")
        }
    }
}

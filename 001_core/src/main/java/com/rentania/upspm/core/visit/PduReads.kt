package com.rentania.upspm.core.visit

import com.rentania.upspm.core.report.ParameterLayouts

/**
 * Applies a PDU photo's labelled display readings onto the matching fields of
 * that PDU's table, so the measurements are filled in automatically.
 *
 * Per-phase ids (e.g. `out_vll_a`, `out_vll_b`) are resolved by their base
 * metric and phase suffix, falling back to the display label when the id is
 * not a known one. Anything that can't be mapped is kept in the section notes
 * so it is never lost.
 */
object PduReads {

    /** metric -> field prefix */
    private val PHASED = mapOf(
        "out_vll" to "out_vll", "out_vln" to "out_vln",
        "in_vll" to "in_vll", "in_vln" to "in_vln",
        "out_amps" to "out_i", "out_i" to "out_i", "out_current" to "out_i",
        "out_load_percent" to "out_ipct", "out_load" to "out_ipct", "out_ipct" to "out_ipct",
        "out_thdv" to "out_thdv", "out_thdi" to "out_thdi", "in_thdv" to "in_thdv",
        "out_vpct" to "out_vpct", "in_vpct" to "in_vpct",
    )
    /** single-field metrics -> field id */
    private val SINGLE = mapOf(
        "out_kva" to "out_kva", "out_kw" to "out_kw", "out_pf" to "out_pf",
        "out_hz" to "out_hz", "in_hz" to "in_hz", "out_kwh" to "out_kwh",
    )

    private val PHASE = Regex("^(.+)_([abc])$")
    private val BARE = Regex("^-?\\d+(?:[.,]\\d+)?$")

    /** Prefix of the notes line that lists display values which could not be mapped. */
    const val ALSO_SHOWED = "Display also showed:"

    internal fun target(id: String, label: String, phasesRead: Set<String>): String? {
        if (id in PduTable.allIds) return id

        val m = PHASE.find(id)
        val base = m?.groupValues?.get(1) ?: id
        val ph = m?.groupValues?.get(2)

        // A phased metric maps only when the id carries a phase suffix; a bare phased id falls
        // through to the single-metric and label checks below.
        PHASED[base]?.let { prefix -> if (ph != null) return "${prefix}_$ph" }

        SINGLE[base]?.let { f ->
            // only safe to collapse a per-phase single metric to one field when
            // just one phase of it was read — otherwise it's ambiguous; phase A's frequency stands
            // for every phase
            if (ph != null && phasesRead.size != 1 && !(ph == "a" && f.endsWith("_hz"))) return null
            return f
        }

        val l = label.lowercase()
        val input = "input" in l || id.startsWith("in_")
        return when {
            Regex("\\bkwh\\b|energy").containsMatchIn(l) || base.endsWith("kwh") ->
                if (ph == null || phasesRead.size == 1) "out_kwh" else null
            Regex("\\bhz\\b|frequency").containsMatchIn(l) || base.endsWith("_hz") ->
                (if (input) "in_hz" else "out_hz").takeIf { ph == null || ph == "a" }
            l.contains("thd") && ph != null ->
                when {
                    input -> "in_thdv_$ph"
                    Regex("\\bi\\b|current").containsMatchIn(l) -> "out_thdi_$ph"
                    else -> "out_thdv_$ph"
                }
            l.contains("neutral") && (l.contains("current") || l.contains("amp")) -> "out_i_n"
            l.contains("ground") && (l.contains("current") || l.contains("amp")) -> "out_i_g"
            else -> null
        }
    }

    data class Mapped(val readings: Map<String, String>, val extras: List<String>)

    /**
     * Resolve a photo's extracted [values] to field readings using [labels]
     * (id -> display text). Pure and field-agnostic.
     */
    fun map(
        values: Map<String, String>,
        labels: Map<String, String> = emptyMap(),
        layoutKey: String = "generic",
    ): Mapped {
        val fields = linkedMapOf<String, String>()
        val extras = mutableListOf<String>()
        // phases read per base metric
        val phasesByBase = values.keys
            .mapNotNull { PHASE.find(it) }
            .groupBy({ it.groupValues[1] }, { it.groupValues[2] })
            .mapValues { it.value.toSet() }

        for ((id, raw) in values) {
            val value = raw.trim()
            if (value.isBlank()) continue
            // Prefer the report's own parameter name (labels), even when it
            // isn't one of the standard keys. Fall back to the layout's name
            // for the key, else the id itself.
            val label = labels[id]
                ?.takeIf { it.isNotBlank() }
                ?: runCatching { ParameterLayouts.label(layoutKey, id, labels) }.getOrDefault(id)
            val base = PHASE.find(id)?.groupValues?.get(1) ?: id
            val phasesRead = phasesByBase[base] ?: emptySet()
            val t = target(id, label, phasesRead)
            // The first value mapped to a field wins; a later id resolving to the same field, e.g.
            // out_amps_a after out_i_a, goes to extras instead of overwriting.
            if (t != null && t !in fields) fields[t] = value
            else extras += "${label.trim()} $value"
        }
        return Mapped(fields, extras)
    }

    /**
     * Write [mapped] fields into [section]'s readings, and fold any unmapped
     * displayed values into its notes. Blank fields and fields whose value was
     * carried over take the new value; any other field is left untouched and,
     * when its value differs, reported in the returned conflicts map. The
     * unmapped display values are deduplicated across re-applies.
     */
    fun apply(section: PduSection, mapped: Mapped): Pair<PduSection, Map<String, String>> {
        val conflicts = mutableMapOf<String, String>()
        val readings = section.readings.toMutableMap()
        val sources = section.sources.toMutableMap()
        for ((id, value) in mapped.readings) {
            val current = readings[id].orEmpty().trim()
            when {
                // A carried value is treated like an empty one, so a fresh photo reading replaces
                // it and drops its carried source.
                current.isBlank() || sources[id] == Pdu.CARRIED -> {
                    readings[id] = value
                    sources.remove(id) // no longer "carried"
                }
                current == value.trim() -> Unit // same value already there
                else -> conflicts[id] = value
            }
        }
        // Extras already present anywhere in the notes text are skipped, so re-applying the same
        // photo does not append a second notes line.
        val fresh = mapped.extras.filter { it !in section.notes }.distinct()
        val notes = if (fresh.isEmpty()) section.notes else listOf(
            section.notes.trim(),
            "$ALSO_SHOWED ${fresh.joinToString(", ")}.",
        ).filter { it.isNotBlank() }.joinToString("\n")
        return section.copy(notes = notes, readings = readings, sources = sources) to conflicts
    }

    /** The PDU [section] a photo should write into (by tag, else the only one). */
    fun sectionFor(v: Visit, photoId: String): PduSection? {
        val pdus = v.pdus
        val picked = v.photos.firstOrNull { it.id == photoId }?.pduId ?: ""
        // A blank or missing pduId never matches, so an untagged photo only lands in a section
        // when the report has exactly one PDU.
        val tagged = pdus.firstOrNull { it.id == picked && picked.isNotBlank() }
        return tagged ?: pdus.singleOrNull()
    }

    /**
     * Apply one photo's reading suggestions into its PDU table, resolving the
     * section from the photo's tag, else the only PDU on the report. Values
     * this photo filled in earlier are re-mapped first. Fields that already
     * hold a different value are reported as conflicts on the photo's first
     * suggestion; the photo's other reading suggestions are dropped.
     */
    fun applyPhoto(v: Visit, photoId: String): Visit {
        if (!v.isPdu) return v
        val section = sectionFor(v, photoId) ?: return v
        val pending = v.suggestions.filter { it.kind == "readings" && it.source == photoId }
        // Parameters this photo filled in on an earlier pass.
        val persisted = v.parameters.filter { (id, value) ->
            value.isNotBlank() && (v.parameterSources[id] ?: "").startsWith("photo:$photoId@")
        }
        if (pending.isEmpty() && persisted.isEmpty()) return v
        val labels = HashMap(v.parameterLabels)
        pending.forEach { labels.putAll(it.labels) }
        // Values this photo wrote before are applied first so they count as current, and the new
        // suggestions then only conflict where they actually differ from them.
        val carriedFirst = apply(section, map(persisted, labels, v.unit.parameterLayout)).first
        // Later suggestions from the same photo override earlier ones for the same id, since
        // putAll replaces existing keys.
        val accumulated = pending.fold(LinkedHashMap<String, String>()) { acc, sg ->
            acc.apply { putAll(sg.values) }
        }
        val (updated, conflicts) = apply(carriedFirst, map(accumulated, labels, v.unit.parameterLayout))
        // Label each conflicting field with the table's own name for it.
        val first = pending.firstOrNull()
        val surfaced = if (first != null && conflicts.isNotEmpty()) {
            // Only the first suggestion survives, emptied of values and carrying the conflicts;
            // the photo's other readings suggestions are removed below.
            first.copy(
                values = emptyMap(),
                conflicts = conflicts,
                labels = conflicts.keys.associateWith { id ->
                    PduTable.of(section, v.unit).fields.firstOrNull { it.first == id }?.second ?: id
                },
            )
        } else null
        val pdus = v.pdus.map { if (it.id == section.id) updated else it }
        return v.copy(
            suggestions = v.suggestions.filterNot { it.kind == "readings" && it.source == photoId } +
                listOfNotNull(surfaced),
            pdus = pdus,
        )
    }

    /** Applies every photo that has reading suggestions, one after another. */
    fun applyAll(v: Visit): Visit {
        if (!v.isPdu || v.pdus.isEmpty()) return v
        // Each photo is applied once, in the order its first suggestion appears, with each pass
        // seeing the previous pass's visit.
        return v.suggestions.filter { it.kind == "readings" }.map { it.source }
            .distinct()
            .fold(v) { acc, photoId -> applyPhoto(acc, photoId) }
    }

    fun unitOf(id: String): String = when {
        // Order matters: text ids and exact ids are checked before the suffix rules, and "_pf" and
        // "_brks" before the broader "_v" and "_i" substring checks that would otherwise give them
        // V or A.
        id in RppLayout.textIds || id in InventoryLayout.textIds -> ""
        id == "inv_in_v" -> "V"
        id == "inv_in_a" || id == "inv_out_a" -> "A"
        id.startsWith("rpp_crest") -> ""
        id == "out_kva_t" -> "kVA"
        id.endsWith("_pf") || id.endsWith("_brks") -> ""
        // Checked before "_kw" so out_kwh reads kWh, not kW.
        id.contains("kwh") || id.endsWith("_kwht") -> "kWh"
        id.endsWith("_kva") -> "kVA"
        id.endsWith("_kw") -> "kW"
        id.endsWith("_hz") -> "Hz"
        id.contains("pct") || id.contains("thd") || id.endsWith("_load") -> "%"
        id.contains("_v") || id.endsWith("maxv") -> "V"
        id.contains("_i") || id.endsWith("imax") || id.endsWith("maxi") -> "A"
        else -> ""
    }

    /**
     * Normalise a pasted/typed reading so it reports a unit: bare numbers are
     * given their field unit (`100` -> `100 kVA`, `99` -> `99%`) while values
     * that already carry text or a symbol (`0.917 Lag`, `+24°C`, `2^15^30^1^`,
     * `10.03 A`) are preserved as-is.
     */
    fun withUnit(id: String, text: String): String {
        val t = text.trim()
        // Only a bare signed number with an optional dot or comma decimal, like "-3,5", gets a
        // unit; anything with other text is returned trimmed but unchanged.
        if (!BARE.matches(t)) return t
        val u = unitOf(id)
        return when (u) {
            "" -> t
            "%" -> "$t%"
            else -> "$t $u"
        }
    }
}

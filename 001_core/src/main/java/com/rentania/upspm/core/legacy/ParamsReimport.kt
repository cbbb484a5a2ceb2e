package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.visit.UnitRecords
import com.rentania.upspm.core.visit.UnitSnapshot
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson

/**
 * The unit-parameters re-import's diff work - no PDFBox, no Context, so it
 * can be built and tested on the JVM.
 */
object ParamsReimport {

    /**
     * Values that read as a state or a short answer rather than a measurement.
     */
    private val reading = Regex(
        "^(ok|yes|no|y|n|on|off|normal|lead|lag|leading|lagging|n/?a|na|none|good|pass(ed)?|fail(ed)?|" +
            "open|closed|float|charged|charging|discharging|online|offline|" +
            "inverter|bypass|low|high|alarm)$",
        RegexOption.IGNORE_CASE,
    )

    /** How an old value that the fresh scan no longer holds is accounted for. */
    enum class Lost { MOVED, UNIT, LABEL, HEADING, TEXT, IN_TABLE, BESIDE, READING }

    /**
     * The report's file name from its Dropbox path, or one built from the
     * visit when the path is blank.
     */
    fun fileName(old: Visit): String =
        old.dropboxSourcePath.substringAfterLast('/').ifBlank { VisitJson.reportBaseName(old) + ".docx" }

    /**
     * The old visit with the fresh scan's parameters, tables and parameter
     * layout. A source is kept only where the fresh scan holds the same value
     * under the same key and the source is not blank.
     */
    fun narrow(old: Visit, fresh: Visit): Visit =
        old.copy(
            unit = old.unit.copy(parameterLayout = fresh.unit.parameterLayout),
            parameters = fresh.parameters,
            parameterTablesXml = fresh.parameterTablesXml,
            legacyParameterTableXml = fresh.legacyParameterTableXml,
            parameterSources = old.parameterSources.filter { (k, s) ->
                fresh.parameters[k] != null &&
                    fresh.parameters[k] == old.parameters[k] &&
                    s.isNotBlank()
            },
        )

    /** Whether the re-import changed anything in the saved JSON. */
    fun changed(old: Visit, narrowed: Visit): Boolean =
        VisitJson.encode(old) != VisitJson.encode(narrowed)

    /**
     * Trims, then turns each run of whitespace into one space, so "12  V\n" and "12 V" compare
     * equal.
     */
    private fun squash(s: String): String = s.trim().replace(Regex("\\s+"), " ")

    /**
     * Whether [value], with its whitespace collapsed, is one of [cells].
     */
    fun printed(v: Visit, value: String, cells: Set<String> = printedCells(v)): Boolean =
        squash(value) in cells

    /**
     * Every cell text of the visit's parameter tables, whitespace collapsed.
     */
    fun printedCells(v: Visit): Set<String> =
        (v.parameterTablesXml + v.legacyParameterTableXml)
            .flatMap { LegacyTables.cellTexts(it).flatten() }
            .map(::squash)
            .toSet()

    /**
     * Old non-blank values that the fresh scan no longer holds under the same
     * key, each with its original text and how it is accounted for.
     */
    fun lost(old: Visit, fresh: Visit, besides: Set<String> = emptySet()): Map<String, Pair<String, Lost>> {
        // Fresh values that are blank after trimming are dropped, so an emptied key never makes
        // another old value count as moved.
        val now = fresh.parameters.values.map { it.trim() }.filter(String::isNotEmpty).toSet()
        // Built only if some value needs it.
        val tableText by lazy { printedCells(fresh) }
        return buildMap {
            old.parameters.forEach { (k, v0) ->
                val v = v0.trim()
                // A key missing from the fresh scan gives null, which never equals a trimmed
                // non-empty value, so the old value is reported. Values are compared trimmed, so a
                // change in surrounding spaces alone is not a loss.
                if (v.isNotEmpty() && fresh.parameters[k]?.trim() != v) {
                    put(
                        k,
                        v0 to when {
                            // Checked first, so a value that merely changed keys counts as moved,
                            // even when it would also read as a unit, a state or a label.
                            v in now -> Lost.MOVED
                            ParameterLayouts.isUnitCell(v) -> Lost.UNIT
                            // A state word is sought in the fresh tables first and in [besides]
                            // second, and only counts as a bare reading when it is in neither.
                            reading.matches(v) -> when {
                                printed(fresh, v, tableText) -> Lost.IN_TABLE
                                printed(fresh, v, besides) -> Lost.BESIDE
                                else -> Lost.READING
                            }
                            !ParameterLayouts.looksLikeLabel(v) -> when {
                                // Six or more whitespace-separated words count as prose: "Unit was
                                // running on bypass during test" has 7.
                                v.split(Regex("\\s+")).size >= 6 -> Lost.TEXT
                                // Text with letters and no digit is taken as a heading before the
                                // table lookup, so a word such as "Rectifier" is never reported as
                                // in a table.
                                v.none(Char::isDigit) && v.any(Char::isLetter) -> Lost.HEADING
                                printed(fresh, v, tableText) -> Lost.IN_TABLE
                                printed(fresh, v, besides) -> Lost.BESIDE
                                else -> Lost.READING
                            }
                            else -> Lost.LABEL
                        },
                    )
                }
            }
        }
    }

    /**
     * Names of the non-parameter fields in which the fresh scan differs from
     * the old visit; "photos" is listed whenever the old visit has any.
     */
    fun identityChanges(old: Visit, fresh: Visit): List<String> = buildList {
        if (fresh.id != old.id) add("id")
        if (fresh.unitId != old.unitId) add("unitId")
        if (fresh.site != old.site) add("site")
        // Id and layout are copied over from the old unit before comparing, so a new layout or
        // unit id alone never adds "unit".
        if (fresh.unit.copy(id = old.unit.id, parameterLayout = old.unit.parameterLayout) != old.unit) add("unit")
        if (fresh.unit.serialNumber != old.unit.serialNumber) add("serial")
        if (fresh.jobNumber != old.jobNumber) add("job")
        // A blank fresh start time falls back to the old one, so a scan without a date does not
        // add "date".
        if (fresh.startedAt.ifBlank { old.startedAt } != old.startedAt) add("date")
        if (fresh.checklist != old.checklist) add("checklist")
        if (fresh.serviceNotes != old.serviceNotes ||
            fresh.customerRecommendations != old.customerRecommendations ||
            fresh.actionRequired != old.actionRequired
        ) {
            add("notes")
        }
        if (fresh.stringTests != old.stringTests) add("strings")
        // Listed whenever photos exist, since nothing from the fresh scan is compared with them.
        if (old.photos.isNotEmpty()) add("photos")
    }

    /**
     * The visit's JSON with its parameters, sources, parameter tables and
     * parameter layout cleared.
     */
    fun identity(v: Visit): String =
        VisitJson.encode(
            v.copy(
                parameters = emptyMap(),
                parameterSources = emptyMap(),
                parameterTablesXml = emptyList(),
                legacyParameterTableXml = "",
                unit = v.unit.copy(parameterLayout = ""),
            ),
        )

    /**
     * The layout from [UnitRecords.next]'s decision when it differs from the
     * existing record's - null when there is no record, no next snapshot, or
     * no change.
     */
    fun unitLayout(existing: UnitSnapshot?, v: Visit, tabletVisitOfJob: () -> Boolean): String? {
        if (existing == null) return null
        // Null from next means no new record, and so no layout to apply.
        val next = UnitRecords.next(existing, v, tabletVisitOfJob) ?: return null
        return next.unit.parameterLayout.takeIf { it != existing.unit.parameterLayout }
    }
}

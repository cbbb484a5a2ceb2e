package com.rentania.upspm.core.home

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.OutlookCurve
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.RuntimeAuto
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.ChartGroups
import com.rentania.upspm.core.report.OhmeeReport
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.BatteryInstallDate
import com.rentania.upspm.core.visit.BatteryMonitor
import com.rentania.upspm.core.visit.CalloutNotes
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.InventoryLayout
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.MarkAllCard
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.NotesFigures
import com.rentania.upspm.core.visit.NotesOwner
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.PduLayout
import com.rentania.upspm.core.visit.PduSection
import com.rentania.upspm.core.visit.PduTable
import com.rentania.upspm.core.visit.ReadingReview
import com.rentania.upspm.core.visit.RemovedString
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.RppLayout
import com.rentania.upspm.core.visit.StringEdits
import com.rentania.upspm.core.visit.UnitKind
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import kotlinx.serialization.Serializable
import java.time.LocalDate
import java.util.Locale

// Builders for the notes and overview views of a visit, and the battery chart line text.
/**
 * Turns the visit being edited into the presentation state the edit screens render.
 * These are pure functions of the visit.
 *
 * Holds the serializable screen models. Fields with defaults may be absent when decoding, and
 * kotlinx.serialization leaves them out of output unless encodeDefaults is set; fields without
 * defaults, such as removed and maxLabel, must be present.
 */
object WebEdit {
    // ---- 2. NOTES ------------------------------------------------------

    /**
     * Every field has a default, so an empty or missing notes object still decodes.
     */
    @Serializable
    data class NotesView(
        val jobLabel: String = "",
        val typedNotesOnly: Boolean = false,
        val repair: Boolean = false,
        val positive: Boolean = false,
        /** The measurements field, with its figures refreshed. */
        val figures: String = "",
        /** The checklist text the narrative shows. */
        val checklistShows: String = "",
        val elsewhere: String = "",
        val repairElsewhere: String = "",
        val departure: List<List<String>> = emptyList(),
        val layout: Boolean = false,
    )

    /**
     * The notes form of a visit. A step that fails falls back to the
     * stored text, or to an empty string.
     */
    fun notes(v: Visit): NotesView {
        val job = JobType.of(v)
        val checked = NotesOwner.typedElsewhere(v)
        /**
         * The batteries note counts as owned here only when it was typed and is non-blank; it is
         * added to repairElsewhere alone.
         */
        val selfOwned = listOfNotNull(
            if (v.notesTyped.contains("batteries") && v.serviceNotes.batteries.isNotBlank()) "batteries" else null,
        )
        /**
         * Both elsewhere fields are empty when there is nothing to label, so NotesOwner.labels
         * never sees an empty list.
         */
        return NotesView(
            jobLabel       = job.label,
            typedNotesOnly = job.typedNotesOnly,
            repair         = job.repair,
            positive       = job.positive,
            figures        = runCatching { NotesFigures.refresh(v.serviceNotes.measurements, v) }
                                 .getOrDefault(v.serviceNotes.measurements),
            checklistShows = runCatching { Narrative.checklistShown(v) }.getOrDefault(""),
            elsewhere      = checked.takeUnless { it.isEmpty() }?.let(NotesOwner::labels).orEmpty(),
            repairElsewhere = (checked + selfOwned).takeUnless { it.isEmpty() }?.let(NotesOwner::labels).orEmpty(),
            departure      = RepairNotes.DEPARTURE.map { listOf(it.first, it.second) },
            layout         = CalloutNotes.layout(v),
        )
    }

    // ---- 3. OVERVIEW ---------------------------------------------------

    /**
     * Overview state (what's-new flags, monitor offer, chart line). Every field has a default, so
     * decoding accepts input missing any key, and default-valued fields are omitted from output
     * unless encodeDefaults is enabled.
     */
    @Serializable
    data class OverviewView(
        val runtimeSource: String = "",
        /** "" when a runtime can be estimated. */
        val runtimeGap: String = "",
        val batteriesPerChart: String = "",
        val installNeedsValue: Boolean = false,
        val installNote: Boolean = false,
        val monitor: String = "",
        val monitorOptions: List<String> = emptyList(),
        val newUnit: Boolean = false,
        val newBatteries: Boolean = false,
        val positive: Boolean = false,
        val units: List<String> = emptyList(),
        /** Per unit kind label, the checklist entries with a comment or flag
         *  that this kind's checklist does not show. */
        val notesPerUnit: Map<String, Int> = emptyMap(),
        /** Number of PDUs on the visit. */
        val pdus: Int = 0,
    )

    fun overview(v: Visit, previous: Visit?, profile: AssessmentProfile): OverviewView {
        /**
         * A blank runtime on the previous visit counts as nothing on file.
         */
        val onFile   = previous?.estimatedRuntime?.takeIf { it.isNotBlank() }
        /**
         * History is empty when there is no previous visit.
         */
        val history  = listOfNotNull(previous)
        val job      = JobType.of(v)
        /**
         * Each lookup is wrapped so that one failing step gives an empty string instead of failing
         * the whole view.
         */
        return OverviewView(
            // Where the runtime figure comes from.
            runtimeSource = runCatching { RuntimeAuto.sourceLine(v, onFile, profile, history) }.getOrDefault(""),
            runtimeGap    = if (runCatching { RuntimeEstimator.fromVisit(v, profile, history) }.getOrNull() == null)
                                "No runtime available. " + runCatching {
                                    // The reason text falls back to empty if it cannot be built.
                                    RuntimeAuto.needs(v, profile, history)
                                }.getOrDefault("") + "."
                            else "",
            batteriesPerChart = batteriesPerChartLine(v),
            installNeedsValue = BatteryInstallDate.needsValue(v),
            installNote       = BatteryInstallDate.carried(v),
            monitor           = BatteryMonitor.pick(v.headerFlags["batt_monitor"] ?: ""),
            monitorOptions    = BatteryMonitor.OPTIONS,
            newUnit           = job.newUnit,
            newBatteries      = job.newBatteries,
            positive          = job.positive,
            units             = UnitKind.entries.map { it.label },
            notesPerUnit      = UnitKind.entries.associate { kind ->
                val shown = Checklist.itemsFor(
                    // The unit as if it were of this kind.
                    v.unit.copy(kind = kind.id)
                ).map { it.id }.toSet()
                kind.label to v.checklist.count {
                    // Counts checklist entries with a comment or flag that the checklist of this
                    // kind would not show, so notes that would be hidden by switching kinds are
                    // surfaced.
                    it.itemId !in shown && (it.comment.isNotBlank() || it.flagged)
                }
            },
            pdus = v.pdus.size,
        )
    }

    /**
     * The line under the batteries-per-chart field: how the string
     * charts will draw.
     */
    fun batteriesPerChartLine(v: Visit): String {
        val per = v.unit.batteriesPerChart
        // The longest tested string; the entered jar count when none
        // was tested.
        val n = v.stringTests.maxOfOrNull { it.jars.size }
            ?.takeIf { it > 0 } ?: v.unit.battery.jarsPerString
        // A per of zero or below means no splitting, whatever the string length.
        return when {
            per <= 0 -> "The report draws each string as one chart. Type 6 to split it into charts of 6, stacked."
            // Per 6 with a longest string of 6 jars stays one chart; split only once n exceeds
            // per.
            n <= per -> "Strings of $n or fewer stay one chart."
            else -> {
                // Only reached with n greater than a positive per, so ChartGroups.ranges always
                // gets a positive group size and at least two jars' worth per string.
                val cuts = ChartGroups.ranges(n, per)
                "Each string prints as ${cuts.size} charts, stacked: ${cuts.joinToString(", ")}."
            }
        }
    }

    /**
     * The readings pane state: a title and intro banner, rows, groups, and any cells and extras.
     */
    @Serializable
    data class Readings(
        val layoutTitle: String,
        val statusLine: String,
        val statusFlagged: Boolean,
        val jobNote: String = "",
        /** The formatted carried-over date, not the raw value. */
        val carriedFrom: String = "",
        val rows: List<ReviewRow>,
        /** Reviewed / total per reading group. */
        val groups: List<ReviewGroup>,
        /** Editable cells of the carried printed tables. */
        val legacyCells: List<ReviewCell> = emptyList(),
        /** Parameter ids (mNNN) that have a value but no reading row. */
        val extras: List<ReviewExtra> = emptyList(),
    )

    /**
     * Property names are the serialized keys, so renaming one changes the format.
     */
    @Serializable
    data class ReviewCell(val key: String, val label: String, val last: String)

    @Serializable
    data class ReviewExtra(val id: String, val label: String)

    @Serializable
    data class ReviewGroup(val name: String, val reviewed: Int, val total: Int)

    /**
     * No field has a default, so decoding fails if any key is missing.
     */
    @Serializable
    data class ReviewRow(
        val id: String,
        val label: String,
        val group: String,
        val hint: String,
        val today: String,
        val previous: String,
        val source: String,
        val sourceAt: String,
        val photoId: String,
        val state: String,
    )

    /** Builds the readings pane for [v], comparing against [previous]. */
    fun readings(v: Visit, previous: Visit?): Readings {
        val rows = ReadingReview.rows(v, previous)
        /**
         * Only NEEDS_REVIEW and MISSING count as open; every other state counts as looked at. This
         * count drives both the intro text and statusFlagged.
         */
        val open = rows.count {
            it.state == ReadingReview.State.NEEDS_REVIEW ||
                it.state == ReadingReview.State.MISSING
        }
        // Where the readings print for this job type.
        val job = JobType.of(v)
        /**
         * Repair or callout layout is checked before positive, so a job that is both gets the
         * printed-table note. A job that is neither gets "".
         */
        val jobNote = if (job.repair || CalloutNotes.layout(v)) {
            "${job.label}: the readings you enter or confirm today print in a table on " +
                "this report; the last report's readings do not. With none entered, no " +
                "table prints."
        } else if (job.positive) {
            "${job.label}: the readings table is not printed on this report; it ends " +
                "at Action Required. Readings typed here are kept for the unit's " +
                "history only."
        } else {
            ""
        }
        /**
         * The order of these branches matters. A legacy table with no typed values wins even when
         * readings are open. An empty parameters map also passes the all-blank check.
         */
        val intro = when {
            // A legacy table with no typed values prints as carried.
            v.legacyParameterTableXml.isNotBlank() && v.parameters.values.all { it.isBlank() } ->
                "This unit's report uses a table the app has no fields for yet; the " +
                    "previous report's table prints as-is until values are typed here."
            // One open reading gives "1 reading"; two give "2 readings".
            open > 0 -> "$open reading${if (open == 1) "" else "s"} to look at. Tap a row " +
                "to type today's value or keep last visit's; values print as typed, unit included."
            else -> "Every reading has been looked at. Tap a row to change it; values " +
                "print as typed, unit included."
        }
        // The printed tables, falling back to the single legacy table when present.
        val tables = if (v.parameterTablesXml.isNotEmpty()) v.parameterTablesXml
            else listOfNotNull(v.legacyParameterTableXml.takeIf { it.isNotBlank() })
        /**
         * Cells appear only when some table exists and the layout prints carried tables. With more
         * than one table, each label gets a 1-based suffix, so table index 0 shows "[table 1]".
         */
        val cells = if (tables.isNotEmpty() && LegacyTables.printsCarriedTables(v.unit.parameterLayout))
            LegacyTables.editableCells(tables, v.unit.parameterLayout)
        else emptyList()
        val ids = rows.map { it.id }.toSet()
        /**
         * The regex must match the whole key, so "m012" qualifies but "m12" and "m0123" do not.
         * The ids are fixed-width, so the string sort is also numeric order: m007 comes before
         * m012.
         */
        val extras = v.parameters.keys
            .filter { it.matches(Regex("m\\d{3}")) && it !in ids }
            .sorted()
        return Readings(
            layoutTitle = ParameterLayouts.title(v.unit.parameterLayout),
            statusLine = intro,
            statusFlagged = open > 0,
            jobNote = jobNote,
            carriedFrom = stamp(v.carriedOverFromDate),
            rows = rows.map { ReviewRow(it.id, it.label, it.group, it.hint, it.today,
                it.previous, it.source.name, it.sourceAt, it.photoId, it.state.name) },
            groups = ReadingReview.progress(rows).map {
                ReviewGroup(it.group, it.reviewed, it.total)
            },
            legacyCells = cells.map { ReviewCell(it.key,
                it.rowLabel + if (tables.size > 1) "  [table ${it.table + 1}]" else "", it.value) },
            extras = extras.map { ReviewExtra(it, ParameterLayouts.label(
                v.unit.parameterLayout, it, v.parameterLabels)) },
        )
    }

    /**
     * The checklist pane state. Input without jobNote still decodes as "", and it is left out of
     * output unless encodeDefaults is on.
     */
    @Serializable
    data class ChecklistView(
        val items: List<CheckItem>,
        val markAllOn: Boolean,
        val markAllTitle: String,
        val markAllNote: String,
        val markAllPending: Int,
        val typed: Int,
        /** Why the checklist does not print for this job; "" when it prints. */
        val jobNote: String = "",
    )

    @Serializable
    data class CheckItem(val id: String, val text: String, val column: Int, val quickPicks: List<String>)

    /** The visit's checklist items plus the mark-all card's state. [earlier] is computed
     *  once by the caller. */
    fun checklist(
        v: Visit,
        earlier: Checklist.Earlier,
    ): ChecklistView {
        val m = MarkAllCard.state(v, earlier)
        val job = JobType.of(v)
        /**
         * This holds the JobType, or null when the checklist prints. With null, note
         * stays "".
         */
        val nonPrinting = if (job.positive || job.repair || CalloutNotes.layout(v)) job else null
        var note = ""
        if (nonPrinting != null) {
            note = when {
                // Repair and emergency jobs get the note without "ends at Action Required"; all
                // other non-printing jobs get the longer text.
                nonPrinting.repair || nonPrinting == JobType.EMERGENCY -> "${nonPrinting.label}: the checklist is not printed on this report. Fill it in only for your own record."
                else -> "${nonPrinting.label}: the checklist is not printed on this report; it ends at Action Required. Fill it in only for your own record."
            }
        }
        return ChecklistView(
            items = Checklist.itemsFor(v.unit).map { CheckItem(it.id, it.text, it.column, it.quickPicks) },
            markAllOn = m.on,
            markAllTitle = m.words.title,
            markAllNote = m.words.note,
            markAllPending = m.pending,
            typed = m.typed,
            jobNote = note,
        )
    }

    /** The earlier checklist to pass forward; empty when this visit already carries
     *  comments or when the lookup fails. */
    fun earlier(v: Visit, carriedFrom: Visit?, unitVisits: List<Visit>): Checklist.Earlier {
        // Rows carrying a comment already hold the last report's checklist.
        val carriedChecklist = v.checklist.any { it.carriedComment.isNotBlank() }
        // If the lookup throws, the pane still builds, with an empty Earlier instead of an error.
        return if (carriedChecklist) Checklist.Earlier()
        else runCatching { Checklist.earlier(v, carriedFrom, unitVisits) }.getOrElse { Checklist.Earlier() }
    }

    private fun stamp(iso: String) = ReportTokens.formatDate(iso)

    // Builds the strings view for a visit, with its removed rows, combine hint, link choices and
    // suggested battery count, and formats percentages.

    // ---- strings ----

    fun strings(v: Visit, previous: Visit?): StringsView {
        // Indices are taken before reversing so each row keeps its position in removedStrings.
        // Reversing before distinctBy keeps the newest row of each group. Ungrouped rows get a
        // unique "#i" key, so none of them are merged.
        val removed = v.removedStrings.withIndex().reversed().distinctBy { (i, r) ->
            r.group.ifBlank { "#$i" }
        }.map { (i, r) ->
            val t = r.test
            val siblings = if (r.group.isBlank()) emptyList()
            else v.removedStrings.filter { it.group == r.group }.sortedBy { it.test.label }

            val title = if (siblings.size > 1) "Strings " + siblings.joinToString(" and ") { it.test.label }
            else "String ${t.label}"
            val source = if (t.testerBank > 0) "tester bank ${t.testerBank}" else "typed by hand"
            val detail = if (siblings.size > 1) siblings.joinToString("; ") { g -> "${g.test.label}: ${g.test.jars.size} batteries" }
            else "${t.jars.size} batteries, $source" + (stamp(t.testedAt).let { if (it.isBlank()) "" else ", tested $it" })

            val whyLabel = when (r.why) {
                "combined" -> "Combined into String ${r.combinedInto}"
                "replaced" -> "Replaced by a new download"
                "split" -> "Split back into its strings"
                else -> "Removed"
            } + (stamp(r.removedAt).let { if (it.isBlank()) "" else " $it" })

            // A grouped row is checked as a split-back of its whole group. A single row is checked
            // as a restore of its original index.
            val blocker = if (r.group.isNotBlank()) StringEdits.splitBackProblem(v, r.group)
            else StringEdits.restoreProblem(v, i)

            // Default relabel: first free label A-Z.
            val default = ('A'..'Z').map { it.toString() }.firstOrNull { l -> v.stringTests.none { it.label == l } } ?: ""
            RemovedRow(i, title, detail, whyLabel, r.group, blocker ?: "", default)
        }

        // Combine hint.
        val hint = StringEdits.combineHint(v, previous)?.let { (labelA, labelB) ->
            val testA = v.stringTests.firstOrNull { it.label == labelA }
            val testB = v.stringTests.firstOrNull { it.label == labelB }
            // minOf and maxOf throw on an empty list, so the hint is dropped unless both strings
            // have batteries.
            if (testA != null && testB != null && testA.jars.isNotEmpty() && testB.jars.isNotEmpty()) CombineHint(
                labelA, labelB,
                sentence = "Strings $labelA and $labelB look like one string of ${testA.jars.size + testB.jars.size}",
                support = "String $labelA has batteries ${testA.jars.minOf { it.jar }} to ${testA.jars.maxOf { it.jar }} " +
                    "and String $labelB has ${testB.jars.minOf { it.jar }} to ${testB.jars.maxOf { it.jar }}, as when " +
                    "one string is tested as two tester banks. Nothing changes unless you combine them.",
            ) else null
        }

        // Each new string's default link to a previous label; "-" = new string.
        val previousLabels = previous?.stringTests?.map { it.label } ?: emptyList()
        val defaultLinks = v.stringTests.associate { t ->
            val d = StringEdits.defaultLink(v, t.label, t.label, previous)
            // A default is kept only if it names a previous label. Otherwise the string shows as
            // new.
            t.label to if (d in previousLabels) d else "-"
        }

        val nextLabel = ('A'..'Z').map { it.toString() }.firstOrNull { l -> v.stringTests.none { it.label == l } } ?: "A"
        // idx is the count of current strings, so the suggestion uses the previous string at the
        // same position. For example, a total of 120 over 3 previous strings gives 40.
        val idx = v.stringTests.size
        return StringsView(
            removed, hint,
            previousLabels,
            previous?.startedAt?.let { stamp(it) } ?: "",
            defaultLinks,
            16,
            nextLabel = nextLabel,
            // Fall back to the unit's battery total split over the previous strings.
            suggestedJars = previous?.stringTests?.getOrNull(idx)?.jars?.size
                ?: previous?.stringTests?.firstOrNull()?.jars?.size
                ?: (v.unit.battery.totalQuantity.takeIf { it > 0 }
                    ?.let { total -> total / maxOf(1, previous?.stringTests?.size ?: 1) } ?: 40),
            suggestedReference = VisitFactory.referenceFor(v.unit, previous, stringLabel = nextLabel, index = idx),
        )
    }

    /**
     * Whole values drop decimals, so 12.0 gives "12%" and 12.34 gives "12.3%". Locale.US keeps a
     * dot separator.
     */
    private fun percent(d: Double): String =
        if (d == Math.floor(d)) "${d.toLong()}%" else "%.1f%%".format(Locale.US, d)

    /** One form per PDU, with the groups of cells its table calls for, plus the table choices. */
    fun pdus(v: Visit): PdusView {
        // Only a visit that is not a PDU visit and has no PDUs gets the empty view; a PDU visit
        // with no PDUs still returns its table choices.
        if (!v.isPdu && v.pdus.isEmpty()) return PdusView()
        val pduForms = v.pdus.mapIndexed { i, s ->
            val table = PduTable.of(s, v.unit)
            // No else branch, so a new table kind needs its own case here.
            val sections = when (table) {
                PduTable.MONITORED -> PduLayout.groups.map { g ->
                    val gRows = g.rows.filter { it != PduLayout.PANEL_HEAD }.map { r ->
                        val headers = if (r.panels) listOf("1", "2", "", "") else listOf("A", "B", "C", "N")
                        PduRow(
                            label = r.label,
                            cells = r.cells.mapIndexed { j, id ->
                                pduCell(s, id, r.hints.getOrNull(j) ?: headers[j])
                            },
                        )
                    }
                    PduGroup(g.title, listOf("A", "B", "C", "N"), gRows, pduFilled(gRows))
                }
                PduTable.RPP -> {
                    val info = PduRow(
                        "Nameplate",
                        RppLayout.info.map { it.id?.let { id -> pduCell(s, id, it.label, text = true) } },
                    )
                    val measures = RppLayout.measures.map { m ->
                        val cols = listOf("A", "B", "C") + m.extras
                        PduRow(
                            label = m.label,
                            cells = m.cells.mapIndexed { j, id -> pduCell(s, id, cols[j]) },
                        )
                    }
                    val halves = RppLayout.halves.map { h ->
                        PduRow(
                            h.label,
                            listOf(
                                pduCell(s, h.first, "1", text = true),
                                pduCell(s, h.second, "2", text = true),
                            ),
                        )
                    }
                    val tail = PduRow(
                        "Other",
                        RppLayout.tail.map { pduCell(s, it.id, it.label, text = true) },
                    )
                    // The tail row shares the "1"/"2" column headers of the halves group.
                    listOf(
                        PduGroup("Nameplate", emptyList(), listOf(info), pduFilled(listOf(info))),
                        PduGroup(
                            "Measurements",
                            listOf("A", "B", "C", "", "", ""),
                            measures,
                            pduFilled(measures),
                        ),
                        PduGroup(
                            "Output crest and current THD",
                            listOf("1", "2"),
                            halves + tail,
                            pduFilled(halves + tail),
                        ),
                    )
                }
                PduTable.INVENTORY -> {
                    // Unlike the nameplate row in the RPP branch, columns without an id are
                    // dropped rather than left as gaps.
                    val cols = InventoryLayout.columns.mapNotNull { c ->
                        c.id?.let { pduCell(s, it, c.head, text = it in InventoryLayout.textIds) }
                    }
                    val row = PduRow("Nameplate", cols)
                    listOf(PduGroup("Nameplate", emptyList(), listOf(row), pduFilled(listOf(row))))
                }
            }
            // Readings whose source is "carried" and that hold a non-blank value.
            val carried = s.sources.count { (id, src) ->
                src == Pdu.CARRIED && !s.readings[id].orEmpty().isBlank()
            }
            // Missing load or imbalance shows as "-". filledCount includes carried readings, so it
            // is never less than carriedCount.
            PduForm(
                id = s.id,
                title = s.title(i),
                name = s.name,
                serial = s.serial,
                location = s.location,
                notes = s.notes,
                table = table.id,
                needsAttention = s.needsAttention,
                carriedCount = carried,
                loadPercent = Pdu.loadPercent(s)?.let { percent(it) } ?: "-",
                imbalancePercent = Pdu.imbalancePercent(s)?.let { percent(it) } ?: "-",
                filledCount = s.readings.count { it.value.isNotBlank() },
                sections = sections,
            )
        }
        val choices = PduTable.entries.map { TableChoice(it.id, it.label, it.hint) }
        return PdusView(pduForms, choices)
    }

    // Builds the outlook view for a visit from its battery forecast.
    fun outlook(
        v: Visit,
        history: List<Visit>,
        profile: AssessmentProfile,
        today: LocalDate,
    ): OutlookView {
        // A forecast that throws or has blank text counts as no forecast, so the view falls back
        // to an empty state instead of failing.
        val forecast = runCatching { BatteryForecast.forVisit(v, history, today, profile) }.getOrNull()
            ?.takeIf { it.text.isNotBlank() }
        val lithium = ReadingSpans.lithiumByRecord(v.unit.battery)
        val views = WebVisit.strings(v, profile)
        val (warn, warnSub) = outlookLine(views.map { it.warning })
        val (rep, repSub) = outlookLine(views.map { it.replace })
        val total = views.sumOf { it.jars.size }
        val base = OutlookView(
            saved = v.outlookInReport,
            lithium = lithium,
            warnings = "${views.sumOf { it.warnings + it.replaces }} / $total",
            replacements = "${views.sumOf { it.replaces }} / $total",
            warn = warn, warnSub = warnSub, replace = rep, replaceSub = repSub,
        )
        if (forecast == null) {
            // The message depends on whether any strings were tested at all.
            return base.copy(emptyState = if (v.stringTests.isEmpty())
                "The outlook is worked out from the strings' readings. Read the tester, pull from Generex or type a string on Battery testing."
            else
                "Not enough on file to date the replacement yet. Sync downloads the unit's full test history so the trend has every visit.")
        }
        val (budgetValue, budgetBasis) = OhmeeReport.budgetBy(forecast, today)
        // RED when the plan-by date is within 12 months, AMBER within 36,
        // GREEN beyond that or when there is no date.
        val urgency = forecast.planBy?.let {
            when {
                // The bounds are inclusive, so a plan-by date exactly 12 months away is RED.
                it <= today.plusMonths(12) -> "RED"
                it <= today.plusMonths(36) -> "AMBER"
                else -> "GREEN"
            }
        } ?: "GREEN"
        val now = forecast.replaceNow.map {
            // Batteries are named by their number when it is known.
            val battery = if (it.battery > 0) "String ${it.label} battery ${it.battery}"
                else "the failed battery in String ${it.label}"
            OutlookNotice("Replace $battery now",
                "%.2f times its %.2f m\u03A9 reference".format(java.util.Locale.US, it.ratio, it.reference))
        }
        // Lithium records get no charts, sparklines or evidence lines.
        if (lithium) return base.copy(replaceNow = now, budgetValue = budgetValue,
            budgetBasis = budgetBasis, urgency = urgency,
            correlatedText = forecast.text)
        val subject = OutlookCurve.subject(forecast)
        // A single-test subject is charted only when it has a reference and
        // something to project from.
        val oneTest = subject?.let { s ->
            OutlookCurve.projected(forecast, s)?.takeIf {
                it.points.size == 1 && it.reference > 0 &&
                    (it.curve != null || it.kind != OutlookCurve.Kind.ONE_TEST)
            }?.label
        }
        // The subject string's chart comes first.
        val charted = (forecast.trends.filter { it.points >= 2 }.map { it.label } +
            listOfNotNull(oneTest))
            .distinct()
            .sortedByDescending { it == subject }
        val charts = charted.mapNotNull { label ->
            val o = OutlookCurve.projected(forecast, label) ?: return@mapNotNull null
            val svg = OhmeeReport.outlookChart(forecast, label, 640, 300,
                today) ?: return@mapNotNull null
            val years = java.time.temporal.ChronoUnit.DAYS
                .between(o.first, o.last) / 365.25
            OutlookChart(label, label == subject, svg,
                (if (o.points.size >= 2)
                    "%d tests over %.1f years. ".format(java.util.Locale.US, o.points.size, years)
                else "") +
                    o.caption +
                    " Warning %.2f, replace %.2f m\u03A9.".format(java.util.Locale.US,
                        o.warning, o.replace))
        }
        val sparks = v.stringTests.mapNotNull { t ->
            val label = t.label
            if (label in charted) null else OutlookSpark(
                label = t.label,
                points = forecast.points.filter { it.label == label }.map {
                    "%s: %.2f m\u03A9".format(java.util.Locale.US,
                        com.rentania.upspm.core.report.ReportTokens.formatDate(it.date.toString()), it.max)
                },
            )
        }
        val evidence = forecast.trends.map {
            "String %s: highest battery %.2f \u2192 %.2f m\u03A9 over %d tests spanning %.1f years, rising %.2f m\u03A9 a year (fit R\u00B2 %.2f)"
                .format(java.util.Locale.US, it.label, it.first.max, it.last.max,
                    it.points, it.spanYears, it.maxSlopePerYear, it.r2)
        }
        val previous = if (forecast.previousSetPoints.isNotEmpty())
            "${forecast.previousSetPoints.map { it.date }.distinct().size} earlier test(s) belong to batteries that were replaced and are not used." else ""
        return base.copy(replaceNow = now, budgetValue = budgetValue,
            budgetBasis = budgetBasis, urgency = urgency, charts = charts,
            sparklines = sparks, correlatedText = forecast.text,
            evidence = evidence, previousSetNote = previous)
    }

    fun view(
        v: Visit, previous: Visit?, carriedFrom: Visit?, unitVisits: List<Visit>,
        profile: AssessmentProfile, today: LocalDate, canEdit: Boolean, readOnly: String,
    ): EditView = EditView(
        canEdit = canEdit,
        readOnly = readOnly,
        readings = readings(v, previous),
        checklist = checklist(v, earlier(v, carriedFrom, unitVisits)),
        strings = strings(v, previous),
        pdus = pdus(v),
        // The current visit replaces any stored copy of itself in the unit history.
        outlook = outlook(v, unitVisits.filter { it.id != v.id } + v, profile, today),
        overview = overview(v, previous, profile),
        notes = notes(v),
    )

    private fun removedLabel(s: RemovedString): CharSequence = s.test.label

    private fun removedLine(g: RemovedString): CharSequence =
        g.test.label + ": " + g.test.jars.size + " batteries" +
            (if (g.test.testerBank > 0) ", bank " + g.test.testerBank else "")

    // A cell only exists when the row defines an id for it.
    private fun pduCell(section: PduSection, id: String?, label: String, text: Boolean = false): PduCell? =
        id?.let {
            // A missing reading shows as blank text, and a cell counts as carried only when its
            // source is exactly "carried".
            PduCell(it, label, section.readings[it] ?: "", section.sources[it] == Pdu.CARRIED, text)
        }

    private fun pduFilled(rows: List<PduRow>): Int =
        rows.sumOf { r -> r.cells.count { it != null && it.value.isNotBlank() } }

    // Returns the reference value text and its unit/caption.
    private fun outlookLine(values: List<Double>): Pair<String, String> {
        // Zero, negative and repeated readings are dropped, so [0.0, 3.2, 2.1, 3.2] gives "2.10 to
        // 3.20" with caption "mΩ, by string". Locale.US always keeps a dot as the decimal mark.
        val d = values.filter { it > 0.0 }.distinct().sorted()
        return when {
            d.isEmpty() -> "None" to "no reference on file"
            d.size == 1 -> String.format(Locale.US, "%.2f m\u03a9", d[0]) to ""
            else -> String.format(Locale.US, "%.2f to %.2f", d.first(), d.last()) to "m\u03a9, by string"
        }
    }

    @Serializable
    data class CombineHint(
        val first: String,
        val second: String,
        val sentence: String,
        val support: String
    )

    /**
     * Readings through outlook have no defaults, so decoding fails if one is absent; overview and
     * notes may be omitted.
     */
    @Serializable
    data class EditView(
        val canEdit: Boolean,
        val readOnly: String = "",
        val readings: Readings,
        val checklist: ChecklistView,
        val strings: StringsView,
        val pdus: PdusView,
        val outlook: OutlookView,
        val overview: OverviewView = OverviewView(),
        val notes: NotesView = NotesView(),
    )

    @Serializable data class OutlookSpark(val label: String, val points: List<String>)
    @Serializable data class OutlookNotice(val title: String, val text: String)
    @Serializable data class OutlookChart(val label: String, val named: Boolean, val svg: String, val caption: String)

    /**
     * Battery health and outlook section. Every field has a default, so kotlinx.serialization
     * can decode input that omits any key, falling back to "None", "GREEN" or empty.
     */
    @Serializable
    data class OutlookView(
        val saved: Boolean = false,
        val lithium: Boolean = false,
        val replaceNow: List<OutlookNotice> = emptyList(),
        val budgetValue: String = "", val budgetBasis: String = "", val urgency: String = "GREEN",
        val emptyState: String = "",
        val warn: String = "None", val warnSub: String = "",
        val replace: String = "None", val replaceSub: String = "",
        val warnings: String = "", val replacements: String = "",
        val charts: List<OutlookChart> = emptyList(),
        val sparklines: List<OutlookSpark> = emptyList(),
        // The plain outlook body.
        val correlatedText: String = "",
        val evidence: List<String> = emptyList(),
        // Last-known previous battery set.
        val previousSetNote: String = "",
    )

    /** Một ô PDU: mã, nhãn, giá trị, cờ carried và cờ văn bản. */
    @Serializable
    data class PduCell(
        val id: String,
        val label: String,
        val value: String,
        val carried: Boolean,
        val text: Boolean = false,
    )

    @Serializable data class PduForm(
        val id: String,
        val title: String, val name: String, val serial: String, val location: String, val notes: String,
        val table: String, val needsAttention: Boolean,
        val carriedCount: Int, val loadPercent: String, val imbalancePercent: String, val filledCount: Int,
        val sections: List<PduGroup>,
    )

    /** A titled group of PDU rows with its column heads and a filled count. */
    @Serializable data class PduGroup(
        val title: String, val heads: List<String>, val rows: List<PduRow>, val filled: Int)
    /**
     * One labelled row of cells, where any cell may be null.
     */
    @Serializable data class PduRow(val label: String, val cells: List<PduCell?>)

    /**
     * The PDU forms and table choices for the edit screen.
     */
    @Serializable
    data class PdusView(
        val forms: List<PduForm> = emptyList(),
        val tables: List<TableChoice> = emptyList(),
    )

    /**
     * Each value is a string, so units sit either in partName (kPa, mVac, mOhm) or in the value
     * itself ("8s"), and a reader must not assume a number. `note` appears on only two entries, so
     * it has to be treated as optional. The raw string keeps the embedded quotes unescaped.
     */
    const val readingsJson = """[{"id":"r1","partName":"Bypass line loss (diff kPa)","value":"0.4","status":"pass"},{"id":"r2","partName":"Auto-start function","value":"8s","status":"pass"},{"id":"r3","partName":"Battery ripple voltage (mVac)","value":"132","status":"pass","note":"Saved Sep 18 — watch battery 6"},{"id":"r4","partName":"Battery internal resistance (mOhm)","value":"15.8","status":"pass","note":"Saved Sep 18 — watch battery 6"}]"""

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

    /**
     * Only removed and maxLabel must be present when decoding; any other missing key takes the
     * default shown.
     */
    @Serializable
    data class StringsView(
        val removed: List<RemovedRow>,
        val hint: CombineHint? = null,
        val previousLabels: List<String> = emptyList(),
        val previousDate: String = "",
        val links: Map<String, String> = emptyMap(),
        val maxLabel: Int,
        val nextLabel: String = "A",
        val suggestedJars: Int = 40,
        val suggestedReference: Double = 0.0,
    )

    @Serializable
    data class TableChoice(
        val id: String,
        val label: String,
        val hint: String
    )
}

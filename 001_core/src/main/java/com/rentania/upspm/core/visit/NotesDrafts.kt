package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.report.OhmeeReport
import java.time.LocalDate

/**
 * Pure drafting logic behind the Notes-tab buttons and sync's "Draft service notes".
 *
 * Every function takes plain data and returns values: no stores, no coroutines.
 * Nothing here overwrites a field the tech typed unless they asked for it to be
 * replaced.
 */
object NotesDrafts {

    /** The note fields that hold checklist-style text. */
    val CHECKLIST_FIELDS = listOf("inspection", "checklist")

    /**
     * This is printed as the closing line instead of the drafted summary when the job type keeps
     * typed notes only.
     */
    const val TYPED_ONLY = "Service notes: only what you type prints on this job; nothing was drafted or sent to the AI."

    // ── Per-action results ──────────────────────────────────────────────────────

    /**
     * The per-field [Narrative] draft as report text, keyed by note field, using the
     * battery [forecast] for the outlook when there is one.
     */
    fun fields(
        v: Visit,
        d: Narrative.Draft,
        forecast: BatteryForecast.Forecast?,
    ): Map<String, String> = mapOf(
        "inspection" to d.inspection,
        "measurements" to d.measurements,
        "batteries" to d.batteries,
        "checklist" to d.checklist,
        // No outlook on positive, repair or callout jobs, on PDUs, or when the
        // visit leaves the outlook out of the report. Otherwise the forecast text
        // wins, falling back to the outlook already on the service notes.
        "outlook" to when {
            // These exclusions come first, so a forecast never brings an outlook back onto such a
            // job.
            d.jobType.positive || d.jobType.repair || d.callout || v.isPdu || !v.outlookInReport -> ""
            // A forecast with no text keeps the existing outlook rather than blanking it.
            forecast != null -> forecast.text ?: v.serviceNotes.outlook
            else -> v.serviceNotes.outlook
        },
        "events" to d.events,
        // Blank recommendations and action required get a placeholder so the
        // report never prints an empty section.
        "recommendations" to d.recommendations.ifBlank { "No Recommendations" },
        "actionRequired" to d.actionRequired.ifBlank { "No Action Required" },
    )

    /**
     * The unit's imported visits other than [v]: these may hold notes that were
     * never copied into a later visit.
     */
    fun onFile(v: Visit, unitVisits: List<Visit>): List<Visit> =
        unitVisits.filter { it.id != v.id && it.id.startsWith("imp-") }

    /**
     * The fields a tech typed, judged over this visit, the cross-unit [carriedFrom],
     * the previous visit and the imported visits [onFile].
     */
    fun typed(
        v: Visit,
        prev: Visit?,
        carriedFrom: Visit?,
        onFile: List<Visit>,
        draft: Map<String, String>,
    ): Set<String> =
        NotesOwner.typed(v, listOfNotNull(carriedFrom, prev) + onFile, draft)

    /**
     * "Generate this": re-draft the listed fields. A field is re-written only when
     * it holds text, is not the tech's own, still matches what [drafted] holds and
     * differs from the new draft. A blank draft is written only when [blankOk].
     */
    fun redrafted(
        cur: Visit,
        drafted: Visit,
        fields: List<String>,
        blankOk: Boolean,
        draft: Map<String, String>,
        mine: Set<String>,
    ): Visit = fields.filter {
        // Every condition must hold. Blank fields, the tech's own fields and fields changed since
        // [drafted] are skipped, and so are fields that already equal the draft, so a re-run
        // writes nothing new.
        val t = NotesOwner.text(cur, it)
        t.isNotBlank() && it !in mine && it !in cur.notesTyped &&
            t == NotesOwner.text(drafted, it) && t != draft[it].orEmpty() && (blankOk || !draft[it].isNullOrBlank())
    }.fold(cur) { acc, f -> NotesOwner.written(acc, f, draft[f].orEmpty()) }

    /**
     * "Generate all": write the draft into every field that is not [kept], that is
     * either to be replaced, not typed, or blank, and that still matches [drafted].
     * Returns the new visit and the fields that were written.
     */
    fun written(
        cur: Visit,
        drafted: Visit,
        kept: Set<String>,
        replace: Set<String>,
        draft: Map<String, String>,
    ): Pair<Visit, Set<String>> {
        val writable = NotesOwner.FIELDS.filter {
            // A field listed in replace may be written even if typed, but only while its text
            // still matches [drafted]. Text edited since then is never overwritten.
            it !in kept && (it in replace || it !in cur.notesTyped || NotesOwner.text(cur, it).isBlank()) &&
                NotesOwner.text(cur, it) == NotesOwner.text(drafted, it)
        }
        // getValue throws if a field in FIELDS has no key in the draft map. The map built by
        // fields() must cover every entry of NotesOwner.FIELDS.
        val out = writable.fold(cur) { acc, f -> NotesOwner.written(acc, f, draft.getValue(f)) }
        // The notes suggestions referred to the old text, so they are dropped once
        // the fields are re-written.
        val allSectionsWritten = NotesOwner.SECTIONS.all { it in writable }
        // Suggestions are cleared even when writable is empty. sectionsWritten is true only when
        // every section field was written on this pass.
        return out.copy(suggestions = clearedSuggestions(cur.suggestions), sectionsWritten = allSectionsWritten) to
            writable.toSet()
    }

    /** The suggestions without the "notes" kind. */
    fun clearedSuggestions(suggestions: List<Suggestion>): List<Suggestion> =
        suggestions.filter { it.kind != "notes" }

    // ── The drafter ──────────────────────────────────────────────────────────────
    /**
     * The inputs [Narrative.draft] reads for a unit: its history, this visit's
     * carry-forward and the battery profile.
     */
    class Inputs(
        val previous: Visit?,
        val carriedFrom: Visit?,
        val unitVisits: List<Visit>,
        val profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        val today: LocalDate = LocalDate.now(),
    ) {
        /** The visit's unit history for the forecaster, the saved visit included. */
        fun history(v: Visit): List<Visit> = unitVisits.filter { it.id != v.id } + v

        /**
         * The battery forecast for this visit, or null when forecasting fails, so a
         * failing forecast does not block drafting the other fields.
         */
        fun forecast(v: Visit): BatteryForecast.Forecast? =
            runCatching {
                // runCatching also catches whatever the forecaster throws, so any failure becomes
                // null. Each call builds the forecast again from history and today.
                BatteryForecast.forVisit(v, history(v), today, profile)
            }.getOrNull()
    }

    /** "Generate this": re-draft the listed fields over [v] and fill them in. */
    fun redraft(v: Visit, fields: List<String>, blankOk: Boolean, inputs: Inputs): Visit {
        // Only the per-field map is used. The Narrative.Draft itself matters only for the lines
        // sync prints.
        val draft = draftOf(v, inputs).second
        val mine = typed(v, inputs.previous, inputs.carriedFrom, onFile(v, inputs.unitVisits), draft)
        // cur and drafted are both v, so the match-against-drafted check always passes here. Only
        // the other conditions decide.
        return redrafted(v, v, fields, blankOk, draft, mine)
    }

    /** The drafted visit and the result lines to show, ending with a summary line. */
    fun writeDrafted(v: Visit, replace: Set<String>, inputs: Inputs): Pair<Visit, List<String>> {
        // This drafts at least once and, when the kept action required differs, a second time.
        val r = drafted(v, replace, inputs)
        // When every field is kept, no outlook or summary line is added, only the single "left as
        // you wrote them" line.
        if (r.allKept) return r.visit to r.lines
        return r.visit to r.lines + r.outlookLines +
            (if (r.d.jobType.typedNotesOnly) TYPED_ONLY else "Service notes drafted from the visit data.")
    }

    /** A drafted [Visit] plus the result lines sync prints. */
    class Drafted(
        val visit: Visit,
        val written: Set<String>,
        val draft: Map<String, String>,
        val d: Narrative.Draft,
        val lines: List<String>,
        val outlookLines: List<String>,
        val allKept: Boolean,
    )

    /**
     * Sync's "Draft service notes": fill what is empty, replace what the tech
     * chose, never touch what they typed.
     */
    fun drafted(v: Visit, replace: Set<String>, inputs: Inputs): Drafted {
        val notes = mutableListOf<String>()
        val (first, firstDraft) = draftOf(v, inputs)
        /**
         * Fields in replace are taken out of the typed set, so they become writable even though
         * the tech typed them.
         */
        val kept = typed(v, inputs.previous, inputs.carriedFrom, onFile(v, inputs.unitVisits), firstDraft) - replace
        // A kept action required feeds the draft, so re-draft only when it differs
        // from the one the first draft used.
        val held = v.actionRequired.takeIf { "actionRequired" in kept }
        /**
         * Re-draft only when the action required the draft should see differs from the one the
         * default draft already saw. E.g. typed and kept gives equal values, so the first draft is
         * reused. Typed but listed in replace gives null against the typed text, so it is drafted
         * again without it.
         */
        val (d, draft) = if (held == v.actionRequired.takeIf { "actionRequired" in v.notesTyped }) {
            first to firstDraft
        } else {
            draftOf(v, inputs, held)
        }
        /**
         * This check uses the kept set before anything is written. When it is true the visit is
         * returned unchanged, suggestions included.
         */
        if (NotesOwner.FIELDS.all { it in kept }) {
            return Drafted(
                v,
                emptySet(),
                draft,
                d,
                listOf("Service notes left as you wrote them (tap \"Generate all\" on the Notes tab to replace them)."),
                emptyList(),
                allKept = true,
            )
        }
        val (out, written) = written(v, v, kept, replace, draft)
        if (kept.isNotEmpty()) notes += "Left as you wrote them: ${NotesOwner.labels(kept)} (tap \"Generate all\" on the Notes tab to replace them)."
        /**
         * The line is printed only when a non-blank drafted action required was actually written
         * into the field.
         */
        if (d.actionRequired.isNotBlank() && "actionRequired" in written) notes += "Action required set from the visit's findings."
        val forecast = inputs.forecast(v)
        /**
         * Unlike fields(), this ignores isPdu and outlookInReport. The line can then report a
         * forecast even when the report prints no outlook.
         */
        val outlook = if (forecast != null && !d.jobType.positive && !d.jobType.repair && !d.callout) {
            val n = forecast.trends.size
            // budgetBy is called only when the forecast has a planBy date. Its first value "Now"
            // reads as "replacement due now".
            val by = forecast.planBy?.let { OhmeeReport.budgetBy(forecast, inputs.today).first }
            listOf("Battery outlook computed from $n string trend(s)${by?.let { ": ${if (it == "Now") "replacement due now" else "budget by $it"}" } ?: ""}.")
        } else emptyList()
        return Drafted(out, written, draft, d, notes, outlook, false)
    }

    /**
     * The narrative draft for [v] and its per-field text. By default the draft sees
     * the action required only when the tech typed it.
     */
    fun draftOf(
        v: Visit,
        inputs: Inputs,
        typedAction: String? = v.actionRequired.takeIf { "actionRequired" in v.notesTyped },
    ): Pair<Narrative.Draft, Map<String, String>> {
        // This forecast is run separately from the one drafted() runs later for its summary line.
        val f = inputs.forecast(v)
        val d = Narrative.draft(
            v,
            inputs.previous,
            profile = inputs.profile,
            forecast = f,
            carriedFrom = inputs.carriedFrom,
            typedAction = typedAction,
        )
        return d to fields(v, d, f)
    }
}

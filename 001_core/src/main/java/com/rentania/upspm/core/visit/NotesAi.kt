package com.rentania.upspm.core.visit

import com.rentania.upspm.core.ai.ChartRequest
import com.rentania.upspm.core.ai.NotesPolisher
import com.rentania.upspm.core.ai.OpenRouter
import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.report.ChartGroups
import java.time.LocalDate

/** The decisions the notes-for-the-AI flow makes on a visit, kept out of the screen so they can be
 *  called and tested on their own. */
object NotesAi {

    /**
     * This is the line shown when the model gave nothing usable and the data draft stands.
     */
    const val NOTHING_TO_APPLY =
        "Service notes drafted from the visit data (AI returned nothing to apply)."

    /** The data-built draft of the service notes, with the battery forecast when one can be made
     *  (a failing forecast just leaves it out) and the visit this one was carried over from. */
    fun draft(
        visit: Visit, prev: Visit?, history: List<Visit>, profile: AssessmentProfile, today: LocalDate = VisitDay.of(visit),
    ): Narrative.Draft {
        // Any exception from the forecast is swallowed, and the draft goes on without it.
        val forecast = runCatching { BatteryForecast.forVisit(visit, history, today, profile) }.getOrNull()
        // the earlier visit this one was carried over from, never the visit itself or a blank id
        val carriedFrom =
            history.firstOrNull { it.id == visit.carriedOverFromVisitId && it.id.isNotBlank() && it.id != visit.id }
        return Narrative.draft(visit, prev, profile = profile, forecast = forecast, carriedFrom = carriedFrom)
            // the outlook already on the visit is kept as it is
            .copy(outlook = visit.serviceNotes.outlook)
    }

    fun suggestion(r: NotesPolisher.Result, visit: Visit, id: String, now: String): Suggestion {
        val values = mapOf(
            "inspection" to r.notes.inspection,
            "measurements" to r.notes.measurements,
            "batteries" to r.notes.batteries,
            "checklist" to r.notes.checklist,
            "outlook" to r.notes.outlook,
            "events" to r.notes.events,
            "recommendations" to r.recommendations,
            "actionRequired" to r.actionRequired,
            "instructionsSent" to visit.aiInstructions.trim(),
            "instructionsApplied" to r.instructionsNote,
            "problem" to r.notes.problem,
            "diagnosis" to r.notes.diagnosis,
            "work" to r.notes.work,
            "departure" to r.notes.departure,
            // the asked chart shape, so applying the suggestion can set it
            "chartSplit" to r.chartSplit,
            "chartAsk" to r.chartAsk,
            "chartQuestion" to r.chartQuestion,
        )
        // no rejection reason means an empty note
        return Suggestion(
            id = id,
            kind = "notes",
            source = if (r.usedModel) "ai" else "data",
            values = values, note = r.rejectedReason ?: "", createdAt = now,
        )
    }

    /** One notes polish end to end for a queue job: the draft, the model, the suggestion. */
    fun job(
        client: OpenRouter, visit: Visit, prev: Visit?, history: List<Visit>, profile: AssessmentProfile,
        model: String, company: String, id: String, now: String, today: LocalDate = VisitDay.of(visit),
    ): Suggestion {
        val draft = draft(visit, prev, history, profile, today)
        val r = NotesPolisher.polish(client, visit, draft, prev?.serviceNotes, model, company, prev)
        return suggestion(r, visit, id, now)
    }

    /** The visit with the delivered suggestion added, replacing any earlier one of the same kind
     *  and source. */
    fun delivered(v: Visit, s: Suggestion): Visit =
        v.copy(suggestions = v.suggestions.filterNot { it.kind == s.kind && it.source == s.source } + s)

    /** The batteries-per-chart decision the notes for the AI carry: what the notes ask, whether it
     *  is already settled, what to set, whether to mark it as sent, the line the answer shows and
     *  the jar count of each string. */
    fun chart(v: Visit, prev: Visit?): Chart {
        val sizes = v.stringTests.map { it.jars.size }
        val read = ChartRequest.read(v.aiInstructions, v, prev)
        var line = ""
        // The chart request counts as settled only when it was marked for these exact notes. The
        // comparison is trimmed on both sides, and a blank mark never matches, so edited notes are
        // read again.
        val handled = v.aiChartSent.isNotBlank() && v.aiChartSent.trim() == v.aiInstructions.trim()
        var want: Int? = null
        var mark = false
        if (read is ChartRequest.Split) {
            // The asked split is held to 0..60. As chartSetLine shows, 0 reads as "blank".
            val w = read.perChart.coerceIn(0, ChartGroups.MAX)
            if (!handled) {
                // The split is set only when it differs from the current one. The notes are still
                // marked as sent, so an unchanged request is not acted on again.
                if (w != v.unit.batteriesPerChart) want = w
                mark = true
            }
            // A settled request still shows its line while the unit's split equals the asked
            // value. If the split was changed by hand afterwards, the line stays empty.
            if (!handled || v.unit.batteriesPerChart == w) line = ChartRequest.printsAs(w, sizes)
        }
        return Chart(read, handled, want, mark, line, sizes)
    }

    /** The result of [chart]. */
    data class Chart(
        val read: ChartRequest.Outcome?,
        val handled: Boolean,
        val want: Int?,
        val sendMark: Boolean,
        val line: String,
        val sizes: List<Int>,
    )

    /** The line shown after batteries per chart was set from the notes for the AI. */
    fun chartSetLine(want: Int): String =
        "Batteries per chart set to ${if (want > 0) want else "blank"} from your notes for the AI. Undo is under the notes for the AI."

    /** What the chart decision sets on the visit: the split and, when marked, the notes it was
     *  sent for. */
    fun chartFast(v: Visit, sent: Visit, c: Chart): Visit {
        var out = v
        // A null want leaves the unit's split as it is.
        c.want?.let { out = out.copy(unit = out.unit.copy(batteriesPerChart = it)) }
        // The trimmed notes are stored so they compare equal in the handled check of [chart].
        if (c.sendMark) out = out.copy(aiChartSent = sent.aiInstructions.trim())
        return out
    }

    /** The text kept for a section; recommendations lose a dangling lead-in unless nothing would
     *  be left. */
    fun techKept(text: String, key: String, v: Visit): String {
        // If stripping the lead-in leaves nothing, the original text is kept.
        val t = if (key == "recommendations") Narrative.withoutDanglingLead(text).ifBlank { text } else text
        return TechStated.kept(t, key, v)
    }

    /** What applying the suggestions to the visit produces: the visit, the lines the screen shows,
     *  whether anything was applied, the chart split set (new value to old), and the repair sections
     *  before and after tidying. */
    data class Applied(
        val visit: Visit,
        val lines: List<String>,
        val applied: Boolean,
        val chartSet: Pair<Int, Int>?,
        val tidyBefore: Map<String, String>?,
        val tidyAfter: Map<String, String>?,
    )

    /** Applies each suggestion's values for the chosen sections, leaving sections the tech typed or
     *  changed alone, removes the suggestion from the visit and collects the lines to show. Repairs
     *  and call-outs go through RepairTidy; other visits also record the notes for the AI that were
     *  sent, a chart split decided from them and the answer. */
    fun apply(
        start: Visit, ours: List<Suggestion>, written: Set<String>, draft: Map<String, String>,
        d: Narrative.Draft, v: Visit, prev: Visit?, chart: Chart, now: () -> String,
    ): Applied {
        val notes = mutableListOf<String>()
        var applied = false
        var chartSet: Pair<Int, Int>? = null
        var tidyBefore: Map<String, String>? = null
        var tidyAfter: Map<String, String>? = null
        var out = start
        ours.forEach { s ->
            written.forEach { key ->
                val t = s.values[key] ?: return@forEach
                // blank values get the section's empty wording, the draft, or are skipped
                val text = when (key) {
                    "recommendations" -> t.ifBlank { "No Recommendations" }
                    "events", "outlook" -> t.ifBlank { return@forEach }
                    "actionRequired" -> t.ifBlank { "No Action Required" }
                    "checklist" -> t.ifBlank { draft.getValue(key) }
                    else -> t
                }
                val keptText = techKept(text, key, out)
                // A section is left alone when the tech typed it, or when its current text no
                // longer matches what was last written there, meaning the tech edited it since.
                // Only sections still holding the last written text are overwritten.
                if (key in out.notesTyped || NotesOwner.text(out, key) != out.notesWritten[key]) return@forEach
                out = NotesOwner.written(out, key, keptText)
            }
            // The suggestion is dropped and counted as applied even when every section was
            // skipped.
            out = out.copy(suggestions = out.suggestions.filterNot { it.id == s.id })
            applied = true
            if (d.jobType.repair || d.callout) {
                val (tidiedOut, before) = RepairTidy.apply(out, v, s.values)
                out = tidiedOut
                if (before.isNotEmpty()) {
                    tidyBefore = before
                    // The after texts are read from the tidied visit, for the same keys that
                    // changed.
                    tidyAfter = before.keys.associateWith { RepairNotes.text(out.serviceNotes, it) }
                }
                notes += RepairTidy.line(before.keys, s.note, d.callout)
                // Repairs and call-outs stop here, so they never record the notes for the AI or a
                // chart split.
                return@forEach
            }
            notes += if (s.source == "ai")
                "Service notes written by AI from this visit's data${s.note.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""}."
            else
                "Service notes drafted from the visit data${s.note.takeIf { it.isNotBlank() }?.let { " (AI version rejected: $it)" } ?: ""}."
            // the notes for the AI that went with this request, if any
            val sent = s.values["instructionsSent"].orEmpty()
            if (sent.isBlank()) return@forEach
            // a split the live read did not see and that is not already handled is decided from the
            // sent notes and the suggestion's chart values
            var line = chart.line
            // A split the live read already found is trusted as set, so the decision below is only
            // made when the live read saw none and nothing is handled.
            var splitSet = chart.read is ChartRequest.Split
            if (!splitSet && !chart.handled) {
                val outcome = ChartRequest.decide(
                    sent, s.values["chartSplit"], s.values["chartAsk"], s.values["chartQuestion"],
                    ChartRequest.layout(out, prev),
                )
                when (outcome) {
                    is ChartRequest.Split -> {
                        // The pair is new to old, and it is taken before the copy below replaces
                        // the old value.
                        chartSet = outcome.perChart to out.unit.batteriesPerChart
                        out = out.copy(
                            unit = out.unit.copy(batteriesPerChart = outcome.perChart),
                            aiChartSent = sent,
                        )
                        line = ChartRequest.printsAs(outcome.perChart, chart.sizes)
                        splitSet = true
                    }
                    is ChartRequest.Question -> line = outcome.text
                    else -> {}
                }
            }
            val said =
                // without a split set, claims of one are dropped from the AI's words
                s.values["instructionsApplied"].orEmpty().let { if (splitSet) it else NotesPolisher.withoutSplitClaims(it) }
                    .ifBlank {
                        when {
                            // When a chart line exists, an empty said lets the answer be just that
                            // line.
                            line.isNotBlank() -> ""
                            s.source == "ai" -> "The AI did not say how it used them."
                            else -> "The AI version was set aside, so your notes were not applied."
                        }
                    }
            // The trim removes the joining space when either part is empty.
            val answer = "$said $line".trim()
            out = out.copy(
                aiInstructionsSent = sent, aiInstructionsSentAt = s.createdAt.ifBlank { now() }, aiInstructionsResult = answer,
            )
            notes += "Your notes for the AI were sent with the request. AI: $answer"
        }
        return Applied(out, notes, applied, chartSet, tidyBefore, tidyAfter)
    }

    /** Reduce a provider or network failure to one short, readable line. */
    fun shortError(raw: String): String {
        // Markdown code fences, with their language tag, are turned into spaces before runs of
        // whitespace collapse to one.
        var s = raw.replace(Regex("```[a-z]*"), " ").replace(Regex("\\s+"), " ").trim()
        // drop the java class prefix a raw exception leads with
        s = s.replace(Regex("^(java|kotlin)[a-z.]*\\.[A-Za-z]*Exception: "), "")
        // cut at the first brace when it comes after some text
        val brace = s.indexOf('{')
        // A brace within the first 20 characters is kept, because cutting there would leave almost
        // nothing. Later braces usually start a raw response body. For example, "Bad request from
        // provider {"error":…}" becomes "Bad request from provider".
        if (brace > 20) s = s.substring(0, brace).trim()
        // 137 characters plus "..." keeps the line at 140 at most, or fewer after trimEnd.
        return if (s.length > 140) s.take(137).trimEnd() + "..." else s
    }
}

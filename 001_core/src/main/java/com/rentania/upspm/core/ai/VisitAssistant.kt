/*
 * Answers a technician's questions about an open visit by building a plain-text visit record,
 * sending it to a chat model, and cleaning up the reply. ask builds the model input: context,
 * systemPrompt and chartNote go into one system message, followed by at most eight earlier turns
 * and the question. It calls the client, then collects every number in the record, the question
 * and the system prompt into an allowed set. modelTurn removes the three chart lines from the
 * reply and lets ChartRequest decide on a layout change or a question. It replaces replies that
 * claim a chart change, and marks numbers outside the allowed set as unverified. chartTurn settles
 * a batteries-per-chart request from the question alone, with no model call.
 */
package com.rentania.upspm.core.ai

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.JarStatus
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.ibex.JarReading
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.Comparison
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import kotlinx.serialization.Serializable

/**
 * The Visit assistant: answers a technician's questions about the open visit
 * from the visit record only. Numbers in an answer that are not in the record
 * are marked unverified, and a batteries-per-chart change is applied by the
 * app's own rule, never by the model's words.
 */
object VisitAssistant {

    /** A ready-made question for the assistant. */
    data class Preset(val id: String, val label: String, val prompt: String)

    /**
     * A prompt's text, not its label, is what would reach ask as the question. Any number written
     * in a prompt therefore also lands in the allowed set, since the question is part of it.
     */
    val PRESETS = listOf(
        Preset(
            "changed", "What changed since last time?",
            "Compare today's visit with the previous report: readings, load, battery " +
                "impedance, strings, checklist answers. List what moved and by how much, " +
                "most important first. Say plainly what did not change. Keep it to the " +
                "numbers on the visit.",
        ),
        Preset(
            "attention", "What needs attention before I generate?",
            "Act as a second pair of eyes before the report is generated. List anything " +
                "still missing or still carried from last time (readings, strings, checklist " +
                "comments, runtime, photos not read), anything over a warning or replacement " +
                "line, and anything in the checklist that reads as a finding. One line each, " +
                "most urgent first. If everything is in order, say so in one sentence.",
        ),
        Preset(
            "last", "What did we tell them last time?",
            "From the previous report only: what was recommended, what was under Action " +
                "Required, and what the batteries section said. Then say whether today's " +
                "visit shows it was acted on, from today's numbers. Short.",
        ),
        Preset(
            "outlook", "Explain the battery outlook",
            "Explain the battery outlook in plain words for a technician: which battery sets " +
                "the level, what the office's own history says about strings at that level, " +
                "what the trend and the age add, and what the plan date means and does not " +
                "mean. Do not restate every number; pick the three that matter.",
        ),
        Preset(
            "notes", "Suggest tighter wording for the notes",
            "Rewrite the Inspection, Measurements and Batteries paragraphs of the current " +
                "service notes the way the office writes them by hand: plain English, one " +
                "to three short sentences each, what was done and what was found. Keep " +
                "every finding and add nothing. Leave out readings the report's tables and " +
                "charts already show (voltages, impedance values and ranges, reference " +
                "values, runtime, sound level); keep only the numbers a reader needs, such " +
                "as the load or the worst battery, exactly as they are. Say how many " +
                "batteries are affected rather than listing positions. No battery outlook " +
                "or forecast in the notes; it is on the chart. Give the three paragraphs " +
                "and nothing else. The technician will copy what they like; you cannot " +
                "change the visit.",
        ),
    )

    /** One stored conversation turn. */
    @Serializable
    data class Turn(
        val role: String,                 // "user" | "assistant"
        val text: String,
        val at: String = "",
        val unverified: List<String> = emptyList(), // numbers the app could not find
        /** Set when the app changed batteries per chart; [chartBefore] is the
         *  value it replaced. */
        val chartSet: Int? = null,
        val chartBefore: Int? = null,
    )

    /**
     * Everything the model is allowed to know about this visit, as plain text.
     * A value not on the visit is simply not in here, so it cannot be quoted.
     */
    fun context(
        visit: Visit,
        previous: Visit?,
        history: List<Visit>,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
    ): String = buildString {
        // A null kva is written as an empty string, giving "…,  kVA". A blank date code or install
        // date is written as "unknown" rather than left empty.
        val p = visit.unit
        append("Customer: ${visit.site.customerName}. Unit: ${p.nickname}, ${p.make} ${p.series} ${p.model}, ${p.kva ?: ""} kVA, serial ${p.serialNumber}. Batteries: ${p.battery.model}, ${p.battery.totalQuantity} total, date code ${p.battery.dateCode.ifBlank { "unknown" }}, installed ${p.battery.installedOn.ifBlank { "unknown" }}.\n")
        // Only the formatted start date goes in, so the model can quote the date but not a time
        // the formatter leaves out.
        append("Today's visit started ${ReportTokens.formatDate(visit.startedAt)}, job ${visit.jobNumber}, engineers ${visit.engineers.joinToString(", ")}.\n")
        // Saying outright that there is no previous report lets the model answer the comparison
        // presets instead of treating silence as "no changes".
        if (previous != null) {
            append("Previous report on file: ${ReportTokens.formatDate(previous.startedAt)}, job ${previous.jobNumber}.\n")
        } else append("No previous report is on this phone for the unit.\n")

        // Any exception from the forecast becomes null. The outlook line is then omitted, and the
        // string section falls through to the lead-acid branch whenever the visit has strings.
        val forecast = runCatching { BatteryForecast.forVisit(visit, history, profile = profile) }.getOrNull()
        // The narrative's facts, including the visit today's was carried over from.
        val carriedFrom = history.firstOrNull { it.id == visit.carriedOverFromVisitId && it.id.isNotBlank() && it.id != visit.id }
        // The carried-from visit is only found when its id is non-blank and differs from today's.
        // This keeps a blank carriedOverFromVisitId from matching a history entry that also has a
        // blank id.
        val draft = Narrative.draft(visit, previous, profile = profile, forecast = forecast, carriedFrom = carriedFrom)
        // The facts come first and are labelled as the only source of numbers, so the later
        // sections read as detail on top of them.
        append("\nFacts established on today's visit (the only source of numbers):\n")
        for (fact in draft.facts) append("- ").append(fact).append('\n')

        // Readings, labeled and compared when there is a previous visit.
        val layout = p.parameterLayout
        // Blank readings are dropped, so the count in the header counts only entered values.
        val filled = visit.parameters.filter { it.value.isNotBlank() }
        if (filled.isNotEmpty()) {
            append("\nToday's readings (${filled.size}):\n")
            for ((id, v) in filled) {
                val label = ParameterLayouts.label(layout, id, visit.parameterLabels)
                val before = previous?.parameters?.get(id)
                // With a previous value of "230" and today "231", this appends " (last time 230)".
                // With equal values it appends " (same as last time)". With no previous entry,
                // before is null, so neither branch matches and nothing is appended.
                val cmp = when {
                    before != null && before != v -> " (last time $before)"
                    before == v -> " (same as last time)"
                    else -> ""
                }
                append("- $label: $v").append(cmp).append('\n')
            }
        }

        if (previous != null) {
            // Only non-empty change lists get a heading, so a visit identical to the previous one
            // adds no section here.
            val changes = Comparison.compare(previous, visit)
            if (changes.isNotEmpty()) {
                append("\nChanges the app flagged since the previous report:\n")
                for (c in changes) append("- ").append(c.message).append('\n')
            }
            val carried = VisitFactory.stillCarriedOver(visit, previous)
            // The carried-over sentence appears only when something is still carried. The strings
            // and service-notes clauses are added only when their own flag is set.
            if (carried.any) {
                append(
                    "\nStill carried over from the previous report, not yet updated today: " +
                        "${carried.parameters} readings, ${carried.checklistComments} checklist " +
                        "comments${if (carried.strings) ", the battery strings" else ""}" +
                        "${if (carried.serviceNotes) ", the service notes" else ""}.\n",
                )
            }
        }

        // Battery detail per string, as numbers.
        if (forecast != null && forecast.lithium) {
            val chemistry = forecast.chemistry
            append(
                "\nBattery chemistry: ${chemistry?.label} (${chemistry?.reason}). " +
                    "Lithium-ion modules are checked with the manufacturer's tool; no " +
                    "lead-acid impedance line, trend or VRLA life applies.\n",
            )
            for (s in visit.stringTests) {
                // Voltages below 1.0 V are treated as not read. If every module is below that,
                // "not read" is printed instead of calling min and max on an empty list.
                val v = s.jars.map { it.voltage }.filter { it >= 1.0 }
                append("- String ${s.label}: ${s.jars.size} modules, voltages ")
                append(if (v.isEmpty()) "not read" else "${v.min()} to ${v.max()} V")
                append("\n")
            }
        } else if (visit.stringTests.isNotEmpty()) {
            append("\nBattery strings today:\n")
            val spans = ReadingSpans.forVisit(visit, lithium = false)
            for (s in visit.stringTests) {
                // A string with no computed span falls back to SINGLE, so it is judged as one
                // battery per reading.
                val span = spans[s.label] ?: ReadingSpan.SINGLE
                // Jars flagged as measurement outliers are left out of the
                // over-the-line lists.
                val ref = span.reference(s)
                // Suspect jars are collected by jar id and excluded from both line lists below.
                // They are still counted in the string's reading total.
                val open = suspectJars(s.jars.map { JarReading(it.jar, it.impedanceMilliOhm, it.voltage) })
                    .toSet()
                val th = profile.thresholds(ref)
                // Both lists require ref > 0. With no reference on file, each list stays empty and
                // prints "none". Each jar is classified twice, once per list.
                val replace = s.jars.filter { it.jar !in open && ref > 0 && th.classify(it.impedanceMilliOhm) == JarStatus.REPLACE }.map { it.jar }
                val warn = s.jars.filter { it.jar !in open && ref > 0 && th.classify(it.impedanceMilliOhm) == JarStatus.WARNING }.map { it.jar }
                // For a multi-battery span, the note says how many batteries each reading spans
                // and the factor applied to the reference. This tells the model why the readings
                // are higher than single-battery values.
                val spanNote = if (span.multi)
                    "${s.jars.size} readings, each across ${span.batteries} " +
                        "batteries in series (judged against ${span.referenceFactor} " +
                        "x the reference)"
                else "${s.jars.size} batteries"
                append("- String ${s.label}: $spanNote, ")
                append(if (ref > 0) "reference $ref mOhm" else "no reference on file (not judged against the lines)")
                // A blank test time is shown as "(carried)", marking a string that was not
                // re-tested today.
                append(", tested ${s.testedAt.ifBlank { "(carried)" }}")
                append(", over the replacement line: ${replace.ifEmpty { listOf("none") }.joinToString()}")
                append(", over the warning line: ${warn.ifEmpty { listOf("none") }.joinToString()}\n")
            }
        }

        // The outlook text is labelled as computed so the model relays it rather than producing
        // its own estimate.
        if (forecast != null) append("\nBattery outlook (computed, never by the AI): ").append(forecast.text).append('\n')

        // The checklist: only commented or flagged items are listed.
        append("\nChecklist today (item: answer; * = flagged by the technician):\n")
        for (ci in visit.checklist) {
            // An item id missing from Checklist.byId is shown as the raw id instead of being
            // dropped.
            val q = Checklist.byId[ci.itemId]?.text ?: ci.itemId
            // Unanswered and unflagged items are skipped, which keeps routine answers out of the
            // record.
            if (ci.comment.isBlank() && !ci.flagged) continue
            append("- ").append(if (ci.flagged) "* " else "").append(q).append(": ")
                .append(ci.comment.ifBlank { "(flagged, no comment)" }).append('\n')
        }

        // Section findings written by the technician.
        for ((section, note) in visit.sectionIssues) {
            // Blank section findings are skipped, and the findings are not grouped under a
            // heading.
            if (note.isNotBlank()) append("Technician's finding for $section: $note\n")
        }

        // Photos: what is on the visit, and whether the AI reading pass ran.
        val photos = visit.photos
        if (photos.isNotEmpty()) {
            // A photo counts as read when its aiReadAt is non-blank. Kinds are grouped by
            // lower-cased enum name, so two photos of one kind and one of another give "2 <kind>,
            // 1 <kind>".
            val read = photos.count { it.aiReadAt.isNotBlank() }
            append("\nPhotos: ${photos.size} on the visit, $read read by the AI; kinds: ")
            append(
                photos.groupBy { it.kind.name.lowercase() }
                    .map { "${it.value.size} ${it.key}" }.joinToString(", "),
            )
            append(".\n")
        }

        // The notes as written, so suggestions and questions are anchored.
        val n = visit.serviceNotes
        // The current-notes block is written only when the inspection or batteries note is
        // non-blank. Text in measurements, checklist, recommendations or action required alone
        // does not bring it in.
        if (n.inspection.isNotBlank() || n.batteries.isNotBlank()) {
            append("\nCurrent service notes:\n")
            append("Inspection: ${n.inspection}\nMeasurements and adjustments: ${n.measurements}\n")
            append("Batteries: ${n.batteries}\nChecklist: ${n.checklist}\n")
            append("Recommendations: ${visit.customerRecommendations}\nAction required: ${visit.actionRequired}\n")
        }
        // The previous notes are appended whenever a previous visit exists, even if every field is
        // blank.
        if (previous != null) {
            val pn = previous.serviceNotes
            append("\nThe previous report's notes:\n")
            append("Inspection: ${pn.inspection}\nMeasurements and adjustments: ${pn.measurements}\n")
            append("Batteries: ${pn.batteries}\nRecommendations: ${previous.customerRecommendations}\nAction required: ${previous.actionRequired}\n")
        }

        // The technician's AI notes go last before the layout line, as part of the record rather
        // than as a separate message.
        if (visit.aiInstructions.isNotBlank()) {
            append("\nThe technician's notes for the AI on this visit: ${visit.aiInstructions}\n")
        }
        // How the report lays out the battery charts.
        append("\nReport layout: ").append(ChartRequest.facts(visit, previous)).append('\n')
    }

    /**
     * trim removes the blank first and last lines of the raw string. Numbers in the company name
     * end up in the allowed set, because ask adds this prompt there.
     */
    fun systemPrompt(company: String) = """
You are the second technician on a UPS preventive maintenance visit for $company. You answer questions about the open visit from the visit record below and nothing else.
Rules: plain text only, shown on a phone as typed: no markdown, no asterisks, no headings, no bold. Short answers. Number a list only when it has more than three items. Say the most important thing first. Every number you state must appear in the visit record; if the technician asks for a number that is not there, say it is not on the visit and where it would be entered. Never invent a reading, a date or a recommendation. You cannot change the visit; when you suggest wording, say the technician can copy it. You cannot change fonts, page order or photos: when asked, say so plainly in one sentence and never pretend it is done. The battery charts are the app's own setting, Batteries per chart on the UPS card of the Overview tab; the app sets it from the three lines below, never from your words. If a battery, a connection or a finding is dangerous, say so first.
""".trim()

    /** The chart rule plus the three lines the model ends every answer with. */
    fun chartNote(visit: Visit, previous: Visit?): String = ChartRequest.rule(visit, previous) +
        "\nEnd every answer with these three lines, the app reads and removes them:\n" +
        "chartSplit: a number, ask, or null\n" +
        "chartQuestion: the one-line question, or empty\n" +
        "chartAsk: the technician's exact words, or empty\n" +
        "When chartSplit is a number or ask, write nothing above the three lines: the app answers the technician itself."

    /**
     * A batteries-per-chart request the app can settle without the model;
     * null when the question is not one.
     */
    fun chartTurn(visit: Visit, question: String, previous: Visit? = null): Turn? {
        // Any outcome from ChartRequest.read other than a Split makes the cast yield null, so the
        // method returns null.
        val split = ChartRequest.read(question, visit, previous) as? ChartRequest.Split ?: return null
        val want = split.perChart
        val before = visit.unit.batteriesPerChart
        // When the requested value equals the stored one, the returned turn has no chartSet, so
        // there is nothing for a caller to apply.
        if (want == before) return already(want)
        // chartBefore records the stored value alongside chartSet, giving the turn the value it
        // replaces.
        return Turn(
            "assistant", ChartRequest.confirmation(want, visit.stringTests.map { it.jars.size }),
            chartSet = want, chartBefore = before,
        )
    }

    /**
     * A value of zero or less is described as blank, meaning one chart per string.
     */
    private fun already(want: Int) = Turn(
        "assistant",
        "Batteries per chart is already " + (if (want > 0) "set to $want" else "blank (one chart per string)") +
            " for this unit; nothing changed. It is on the UPS card of the Overview tab.",
    )

    /** Answer one technician question. */
    fun ask(
        client: OpenRouter,
        model: String,
        visit: Visit,
        previous: Visit?,
        history: List<Visit>,
        question: String,
        earlier: List<Turn>,
        company: String = "Field Service Co",
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
    ): Turn {
        // The context is built once and reused below for the allowed-number set, so the check
        // matches exactly what the model saw.
        val ctx = context(visit, previous, history, profile)
        val messages = mutableListOf<OpenRouter.Message>()
        // Everything the model may rely on goes into one system message. The chart rule and its
        // three required lines come before the visit record.
        messages += OpenRouter.Message("system", systemPrompt(company) + "\n\n" + chartNote(visit, previous) + "\n\nVISIT RECORD\n" + ctx)
        // Only the last eight turns go back to the model.
        for (t in earlier.takeLast(8)) messages += OpenRouter.Message(if (t.role == "user") "user" else "assistant", t.text)
        // Earlier turns are sent with any role other than "user" mapped to assistant, and the new
        // question goes last.
        messages += OpenRouter.Message("user", question)
        // The reply is capped at 900 tokens at temperature 0.3 and trimmed before the chart lines
        // are parsed.
        val raw = client.chat(
            model = model,
            messages = messages,
            maxTokens = 900,
            temperature = 0.3,
        ).trim()
        // Earlier turns and chartNote are not part of this set. For example, a number that appears
        // only in the chart rule is not allowed unless the record, question or system prompt also
        // contains it.
        val allowed = (ctx + " " + question + " " + systemPrompt(company)).let { hay ->
            numberRegex.findAll(hay).map { it.value }.toSet()
        }
        return modelTurn(raw, visit, previous, question, allowed)
    }

    /**
     * Matches unsigned integers and decimals greedily. "42.5" is one match, "1,200" gives "1" and
     * "200", and "42.50" will not match an allowed "42.5".
     */
    private val numberRegex = Regex("""\d+(?:\.\d+)?""")

    // Tolerates markdown and quote markers the model adds around the label.
    private val chartLine =
        Regex("""(?im)^[\s*_`>-]*chart(Split|Ask|Question)[*_`]*\s*:[ \t]*(.*)$""")

    /** Pulls the chart lines out of an answer and returns them with the
     *  text that remains. */
    internal fun chartLines(raw: String): Pair<Map<String, String>, String> {
        // If a label appears twice in the reply, the later line overwrites the earlier one.
        val found = HashMap<String, String>()
        for (m in chartLine.findAll(raw)) {
            // The value sheds the markdown a model wraps it in.
            val value = m.groupValues[2].trim().trim('*', '_', '`').trim()
            // Keys are lower-cased to "split", "ask" and "question". Values of null, empty or
            // none, in any case, are stored as "".
            found[m.groupValues[1].lowercase()] =
                if (value.equals("null", true) || value.equals("empty", true) || value.equals("none", true)) "" else value
        }
        // Only the matched line text is removed. The newlines around it stay, and trim clears them
        // only at the ends.
        return found to chartLine.replace(raw, "").trim()
    }

    /**
     * Turn the model's raw answer into what the technician sees. A chart
     * change goes through the app's own decision, never the model's words.
     */
    fun modelTurn(raw: String, visit: Visit, previous: Visit?, question: String,
                  allowed: Set<String> = emptySet()): Turn {
        // Jar counts per string are passed to the confirmation so its wording reflects the actual
        // string sizes.
        val sizes = visit.stringTests.map { it.jars.size }
        val (lines, text) = chartLines(raw)
        // The layout is computed before the decision so that both the decision and the later
        // "already set" check use the same current value.
        val layout = ChartRequest.layout(visit, previous)
        // The chart lines decide whether the app sets the layout or asks.
        when (val o = ChartRequest.decide(question, lines["split"], lines["ask"], lines["question"], layout)) {
            is ChartRequest.Split -> return Turn(
                "assistant", ChartRequest.confirmation(o.perChart, sizes), chartSet = o.perChart,
                chartBefore = layout.current,
            )
            is ChartRequest.Question -> return Turn("assistant", o.text)
            else -> Unit
        }
        // The model named the current setting for a question that asked for
        // it: nothing to change.
        val split = lines["split"]
        // An empty split gives toIntOrNull() null, so this branch fires only when the model named
        // the current value as a number. The technician's words must also be grounded in the
        // question.
        if (split != null && split.toIntOrNull() == layout.current &&
            ChartRequest.grounded(question, lines["ask"] ?: "")
        ) return already(layout.current)
        // An answer about the charts that claims a change the app did not
        // make is replaced; otherwise numbers not found in the visit record
        // are marked unverified.
        if (text.isNotBlank() &&
            (ChartRequest.mentionsCharts(question) || ChartRequest.mentionsCharts(text)) &&
            ChartRequest.claimsDone.containsMatchIn(text)) {
            // A chart-related answer matching claimsDone is discarded entirely, because the app
            // made no change. The layout question is offered in its place.
            return Turn("assistant",
                "The app did not change the battery charts. " +
                ChartRequest.question(visit, previous).text)
        }
        if (text.isNotBlank()) {
            // With an empty allowed set, nothing is flagged. Otherwise, an answer saying "5.8
            // mOhm" when "5.8" is not in the record gives unverified ["5.8"], listed once even if
            // repeated.
            val suspect = numberRegex.findAll(text).map { it.value }
                .filter { allowed.isNotEmpty() && it !in allowed }.distinct().toList()
            return Turn("assistant", text, unverified = suspect)
        }
        // A reply that was nothing but chart lines, with no decision made from them, ends here and
        // gets the layout question.
        return Turn("assistant",
            "The app did not change the battery charts. " +
            ChartRequest.question(visit, previous).text)
    }
}

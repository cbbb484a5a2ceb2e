package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.report.OhmeeReport

/**
 * Keep the *derived* numbers written in the free-text notes in step with the structured fields.
 *
 * Two kinds of figure live in the notes:
 *  1. *Derived* ones that follow other fields: the estimated/displayed battery runtime and the load
 *     percentage. refresh() rewrites them to the current field values.
 *  2. The runtime the tech *narrates* in a sentence of their own ("Runtime was 36 min at this load...").
 *     These are left as typed; mismatch() only reports when they disagree with the header value.
 */
object NotesFigures {

    // A duration figure: hours (with optional minutes) or minutes, in full, abbreviated or single-letter
    // unit forms. The trailing no-letter lookahead keeps a figure from being read out of a longer word.
    private const val CORE = "\\d+(?:\\.\\d+)?\\s?(?:h(?:ours?|rs?)?(?:\\s?\\d+\\s?m(?:in(?:ute)?s?)?)?|m(?:in(?:ute)?s?)?)(?![a-z])"
    // A duration optionally preceded by "about", "over" or "~".
    private const val FIG = "(?:(?:about|over|~)\\s*)*$CORE"

    private val IC = RegexOption.IGNORE_CASE
    // Estimated/displayed runtime anchors -- the phrasings WE write. Each captures its lead-in words as
    // group 1; the figure after it is replaced, keeping the surrounding words.
    private val AT_LOAD = Regex("(estimated battery runtime at this load is )$FIG", IC)
    /**
     * IS and ESTIMATED do not overlap, because "estimated battery runtime is" does not contain
     * "estimated runtime is".
     */
    private val IS = Regex("(estimated battery runtime is )$FIG", IC)
    private val ESTIMATED = Regex("(estimated runtime is )$FIG", IC)
    // The display form also captures the trailing " at this load" as group 2.
    private val DISPLAY_AT_LOAD = Regex("(UPS shows a battery runtime of )$FIG( at this load)", IC)
    /**
     * DISPLAY and DISPLAY_TODAY are never rewritten. They are only blanked in mismatch() so their
     * figures do not count as narrated.
     */
    private val DISPLAY = Regex("UPS shows a battery runtime of $FIG", IC)
    private val DISPLAY_TODAY = Regex("runtime reading taken from the display today is $FIG", IC)

    /**
     * Only whole-number percentages are matched. Group 2, the old number, is dropped on refresh,
     * and both straight and curly apostrophes are accepted.
     */
    private val LOAD = Regex("(load is about )(\\d+)( percent of the unit['’]s rating)", IC)

    // A runtime figure narrated in a sentence, sitting before OR after "run(-)time"; group 1 is the figure.
    private val TYPED = listOf(
        Regex("run\\s?-?time[^.!?]*?(?<![\\d.])($FIG)", IC),
        Regex("(?<![\\d.])($FIG)[^.!?]*?run\\s?-?time", IC),
    )

    // A sentence that mentions the runtime -- as opposed to duration prose like
    // "that took nearly 2 hrs about 30 min".
    private val RUNTIME_SENTENCE = Regex("[^.!?]*run\\s?-?time[^.!?]*", RegexOption.IGNORE_CASE)
    // A leading "about" (possibly repeated) or "~ " directly before a figure.
    private val ABOUT_FIG = Regex(
        "\\b(?:about\\s+)+(?=$CORE)|~\\s+(?=$CORE)", RegexOption.IGNORE_CASE
    )

    // Normalise the runtime's minute units to " min". Hour units are untouched.
    internal fun minutes(s: String): String {
        // The lookbehind only touches units that follow a digit, so "2 minutes." becomes "2 min"
        // and a trailing period is swallowed.
        return Regex("(?<=\\d)\\s*(?:minutes?|mins?)\\b\\.?", RegexOption.IGNORE_CASE).replace(s, " min")
    }

    /** The runtime figure built from the recorded value, already in report form. "" if it holds no digits. */
    fun runtime(visit: Visit): String {
        val figure = minutes(RuntimeEstimator.printed(visit.estimatedRuntime))
        // A printed value with no digits would otherwise overwrite real figures in the notes with
        // text.
        return if (figure.none { it.isDigit() }) "" else figure   // no figure -> nothing to refresh
    }

    /** Ensure the figure is approximate, no double tilde, while leaving "over"/"under"/"less than"/"more than" as-is. */
    internal fun about(rt: String): String {
        val t = RuntimeEstimator.tilde(rt)
        // Bounded forms such as "over 40 min" keep their meaning and are not turned into
        // approximations.
        if (t.startsWith("~") || Regex("^(?:over|under|less than|more than)\\b", IC).containsMatchIn(t)) return t
        return "~$t"
    }

    /**
     * Within sentences that mention the runtime, shorten a leading "about" (or "~ ") before a figure to "~".
     * Sentences without a runtime token, such as duration prose like "that took nearly 2 hrs about 30 min",
     * are left untouched.
     */
    fun tilde(text: String): String = RUNTIME_SENTENCE.replace(text) { s ->
        ABOUT_FIG.replace(s.value, "~")
    }

    /** The auto load percentage, or null when there is none. */
    fun loadPercent(visit: Visit): Long? {
        val pct = OhmeeReport.loadPct(visit)
        // The percentage is rounded half up to a whole number, e.g. 42.5 becomes 43, because LOAD
        // only matches integers.
        return pct?.let { Math.round(it) }
    }

    /**
     * The notes with every derived figure refreshed to the current fields. Returns the text UNCHANGED if it is
     * blank or the visit is a PDU. The load percentage is refreshed whenever it is known.
     */
    fun refresh(text: String, visit: Visit): String {
        // PDU visits and blank notes are returned as given, which also keeps mismatch() from
        // seeing rewritten text for them.
        if (text.isBlank() || visit.isPdu) return text
        var out = text
        // Runtime anchors are only refreshed when there is a runtime figure.
        val rt = runtime(visit)
        // An empty figure would write "~" or nothing in place of the old runtime, so the runtime
        // anchors are skipped instead.
        if (rt.isNotEmpty()) {
            // "at this load" form: the figure is marked approximate.
            out = AT_LOAD.replace(out) { it.groupValues[1] + about(rt) }
            // "estimated runtime/battery runtime is" form: the bare figure.
            out = IS.replace(out) { it.groupValues[1] + rt }
            out = ESTIMATED.replace(out) { it.groupValues[1] + rt }
            // With a display-sourced runtime keep the UPS-display wording; otherwise restate it as the estimate.
            out = DISPLAY_AT_LOAD.replace(out) { m ->
                if (visit.runtimeSource == "display") m.groupValues[1] + rt + m.groupValues[2]
                else "estimated battery runtime at this load is ${about(rt)}"
            }
        }
        // The load percentage is refreshed independently of the runtime.
        loadPercent(visit)?.let { p -> out = LOAD.replace(out) { "${it.groupValues[1]}$p${it.groupValues[3]}" } }
        return out
    }

    /**
     * A note when a runtime the notes narrate disagrees with the stored header value (e.g. the header now says
     * 1h 10min, the note still says 37min). Null when there is no runtime, no narrated figure, or the two agree
     * within a minute or 5% of the header, whichever is larger. The phrasings refresh() maintains are removed
     * first, so only the tech's own figures are compared.
     */
    fun mismatch(visit: Visit): String? {
        // Without a header figure there is nothing to compare, so no note is produced.
        val rt = runtime(visit).ifEmpty { null } ?: return null
        val header = RuntimeEstimator.parseMinutes(rt) ?: return null
        // Blank out the phrasings we write ourselves so only narrated runtimes remain.
        val body = refresh(visit.serviceNotes.measurements, visit)
            .replace(AT_LOAD, " ").replace(IS, " ").replace(ESTIMATED, " ")
            .replace(DISPLAY_AT_LOAD, " ").replace(DISPLAY, " ").replace(DISPLAY_TODAY, " ")
        // Split after sentence punctuation so a TYPED pattern's lazy [^.!?]* span cannot pair a
        // figure with a "runtime" mention from a neighbouring sentence.
        for (sentence in body.split(Regex("(?<=[.!?])\\s+"))) {
            // The "after runtime" pattern is tried first. Within a sentence, the first pattern
            // whose figure parses decides, and the first sentence that disagrees with the header
            // is the one reported.
            for (pattern in TYPED) {
                val m = pattern.find(sentence) ?: continue
                val fig = m.groupValues[1].trim()
                val said = RuntimeEstimator.parseMinutes(fig) ?: continue
                // Tolerance is the larger of 1 minute or 5% of the header. With a 70 min header
                // that is 3.5 min, so a narrated 37 min is reported. With a 10 min header the 1
                // minute floor applies.
                if (kotlin.math.abs(said - header) <= maxOf(1.0, header * 0.05)) break
                // Leading "about"/"over"/"~" is stripped so the note quotes just the duration,
                // e.g. "Notes say runtime 37min; header says 1h 10 min."
                return "Notes say runtime ${fig.replace(Regex("^(?:(?:about|over|~)\\s*)+", RegexOption.IGNORE_CASE), "")}; header says $rt."
            }
        }
        return null
    }
}

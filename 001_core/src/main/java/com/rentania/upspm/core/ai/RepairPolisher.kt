package com.rentania.upspm.core.ai

import com.rentania.upspm.core.visit.CalloutNotes
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Visit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Spelling and grammar for the typed text sections of a repair report ([RepairNotes]),
 * the counterpart of [NotesPolisher] for notes worded by the technician.
 *
 * Every tidied section is checked against what was typed, and refused if it adds or
 * leaves out codes or words, grows too long, speaks in the first person or uses a dash.
 */
object RepairPolisher {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Connective words. They carry no facts, so they are ignored when comparing the
     * typed words with the tidied ones.
     */
    private val FILLER = setOf(
        "a", "an", "the", "and", "or", "but", "was", "were", "is", "are", "be", "been",
        "being", "has", "have", "had", "it", "its", "this", "that", "these", "those", "there",
        "then", "to", "of", "on", "in", "at", "for", "with", "by", "from", "as", "so", "also",
        "after", "before", "during", "while", "which", "when", "where", "into", "up", "out",
        "off", "back", "not", "no", "all", "both", "unit", "ups", "system", "customer",
        "reported", "found", "noted", "showed", "shows", "did", "does", "do", "per", "its",
        "their", "they", "them",
    )

    /**
     * Words that turn a sentence round; words ending in "n't", or typed without the apostrophe,
     * count as well.
     */
    private val NEGATION = setOf("not", "no", "never", "none", "nor", "neither", "nothing", "cannot",
        "dont", "didnt", "doesnt", "isnt", "wasnt", "werent", "arent", "wont", "cant", "couldnt",
        "wouldnt", "shouldnt", "hasnt", "havent", "hadnt")

    private val WORD = Regex("[A-Za-z][A-Za-z']*")
    private val CODE = Regex("[A-Za-z0-9#]*\\d[A-Za-z0-9#./:-]*")

    /** First-person words: we, our, I, my. */
    private val FIRST_PERSON = Regex("\\b(?:[Ww]e|[Oo]ur|I|[Mm]y)\\b")

    /**
     * Real words that lie close to each other. Two of them are never taken for one word
     * spelled two ways.
     */
    private val KNOWN = setOf(
        "cleaned", "cleared", "clean", "clear", "tested", "rested", "reset", "rest",
        "test", "tightened", "lightened", "fan", "fans", "fuse", "fused", "replaced",
        "replace", "removed", "remove", "moved", "repaired", "rewired", "wired", "fired",
        "tired", "reseated", "reheated", "heated", "seated", "checked", "chocked", "cracked",
        "racked", "bad", "bar", "bus", "bypass", "on", "in", "off", "of", "open", "opened",
        "closed", "close", "cased", "cause", "load", "loaded", "lead", "led", "cap", "caps",
        "cam", "card", "cards", "board", "boards", "hoard", "fault", "faults", "vault",
        "alarm", "alarms", "alarmed",
    )

    /**
     * The sections to tidy.
     *
     * Blank sections are left out, and so is the departure answer when it is one of the
     * stock answers in [RepairNotes.DEPARTURE]. For a call-out only the work section is kept.
     */
    fun sections(visit: Visit): Map<String, String> =
        RepairNotes.SECTIONS.map { (k, _) -> k to RepairNotes.text(visit.serviceNotes, k).trim() }
            .filter { (k, v) ->
                if (v.isBlank()) false
                else if (k == "departure") RepairNotes.DEPARTURE.none { it.second == v }
                else true
            }
            .filter { (k, _) -> !CalloutNotes.layout(visit) || k == "work" }
            .toMap()

    fun prompt(
        visit: Visit,
        sections: Map<String, String>,
        company: String = "Example Power Co",
    ): String {
        // Blank make, series or model parts are skipped; with none left the unit is called "UPS".
        val unit = listOf(visit.unit.make, visit.unit.series, visit.unit.model)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "UPS" }

        // Each value goes through JsonPrimitive so quotes and newlines in the typed text are
        // escaped and the block stays valid JSON.
        val given = sections.entries.joinToString(",\n") { (k, v) -> "  \"$k\": ${JsonPrimitive(v)}" }
        val callout = CalloutNotes.layout(visit)
        // A call-out keeps only the work section, so only that label is needed.
        val names = if (callout) mapOf("work" to "Service notes") else RepairNotes.SECTIONS.toMap()
        val kind = if (callout) "a service call (call-out)" else "an equipment repair"

        return """
You tidy a technician's typed notes for $kind report of $company, a critical power service company. The unit is a $unit.
The sections are: ${sections.keys.joinToString(", ") { "\"$it\" (${names[it]})" }}.

For each section: fix the spelling, grammar, capitals and punctuation, and turn shorthand into plain full sentences in the past tense and the third person ("replcd fan 2, alarm clrd" becomes "Replaced fan 2. The alarm was cleared.").
Rules:
- Never add work, parts, causes, readings, numbers, dates, recommendations or anything else the text does not say.
- Never leave out anything the text says.
- Keep every number, part number, serial number, model and name exactly as typed.
- No "we", "our" or "I"; no marketing words; no dashes as punctuation.
- A section that already reads well comes back unchanged.

The technician's sections (JSON):
{
$given
}

Reply with JSON only, with the same keys and nothing else.
""".trim()
    }

    /**
     * Check the model's reply for each section. The first map holds the accepted tidied
     * text, the second the reason each other section was refused.
     *
     * Sections are judged one by one, so one refused section does not keep the others out.
     */
    fun parse(raw: String, sections: Map<String, String>): Pair<Map<String, String>, Map<String, String>> {
        // Any reply that is not a JSON object after unfencing refuses every section with the same
        // reason, and nothing is accepted.
        val obj = runCatching { json.parseToJsonElement(OpenRouter.unfence(raw)).jsonObject }.getOrNull()
            ?: return emptyMap<String, String>() to sections.keys.associateWith { "the reply was not JSON" }

        val ok = mutableMapOf<String, String>()
        val rejected = mutableMapOf<String, String>()

        for ((k, typed) in sections) {
            // A missing key, a non-string value or an array all become an empty string here, so
            // they are refused as left out instead of throwing.
            val tidied = runCatching { obj[k]?.jsonPrimitive?.content?.trim() }.getOrNull().orEmpty()
            val why = when {
                tidied.isBlank() -> "the reply left it out"
                else -> problem(typed, tidied)
            }
            // A section present in the reply but not in sections is never read, so the model
            // cannot add a section.
            if (why == null) ok[k] = tidied else rejected[k] = why
        }
        return ok to rejected
    }

    /**
     * The reason one tidied section cannot go on paper, or null if it can.
     *
     * What it looks for is:
     *  - A code (anything with a digit) that was added or left out.
     *  - Text much longer than what was typed.
     *  - A first person.
     *  - A dash as punctuation.
     *  - A word that was added or left out, and not connective either.
     */
    internal fun problem(typed: String, tidied: String): String? {
        // Trailing punctuation is trimmed so "fan 2." and "fan 2" give the same code; lowercasing
        // lets "F2" match "f2".
        fun codes(s: String) =
            CODE.findAll(s).map { it.value.trimEnd('.', ',', ':', '-', '/').lowercase() }.filter { it.isNotBlank() }.toSet()

        /** Whether [w] is one of [pool] spelled another way. */
        fun near(w: String, pool: Set<String>) = pool.any { same(w, it) }

        // Codes are compared as sets, so repeating a code or changing its order is not a refusal;
        // only a new or missing code is.
        val added = codes(tidied) - codes(typed)
        if (added.isNotEmpty()) return "added ${added.joinToString()}"

        val dropped = codes(typed) - codes(tidied)
        if (dropped.isNotEmpty()) return "left out ${dropped.joinToString()}"

        // Twice the typed length plus 60 characters is the most a tidy may grow to.
        if (tidied.length > typed.length * 2 + 60) return "much longer than typed"

        // A first person already in the typed text is let through, so a quote the technician wrote
        // is not refused.
        if (FIRST_PERSON.containsMatchIn(tidied) && !FIRST_PERSON.containsMatchIn(typed)) return "first person"

        // Em and en dashes are not allowed as punctuation.
        if ("—" in tidied || "–" in tidied) return "a dash"

        // A negation added or left out turns the meaning round, so their number must stay the same.
        fun negations(s: String) =
            WORD.findAll(s.replace('\u2019', '\'')).count { m -> m.value.lowercase().let { it in NEGATION || it.endsWith("n't") } }
        if (negations(tidied) != negations(typed)) return "changed a negation"

        val inWords = WORD.findAll(typed).map { it.value.lowercase() }.toSet()
        val outWords = WORD.findAll(tidied).map { it.value.lowercase() }.toSet()

        // Only the first four offending words are named in the reason, to keep it short.
        val invented = outWords.filter { it !in inWords && it !in FILLER && !near(it, inWords) }
        if (invented.isNotEmpty()) return "added ${invented.take(4).joinToString()}"

        // Typed words under four letters may vanish freely, since shorthand like "clr" or "chk" is
        // expected to be rewritten.
        val forgotten = inWords.filter { it.length >= 4 && it !in FILLER && it !in outWords && !near(it, outWords) }
        if (forgotten.isNotEmpty()) return "left out ${forgotten.take(4).joinToString()}"

        return null
    }

    /**
     * Close enough that this is one word spelled two ways (clened/cleaned, clss/class).
     *
     * Two [KNOWN] words are always held apart, so "cleaned" is never taken for "cleared".
     */
    private fun same(a: String, b: String): Boolean {
        if (a == b) return true
        // Different endings of one word count as the same word.
        val sa = stem(a)
        val sb = stem(b)
        // Stems of four letters or more also match when one begins the other, so "tighten" and
        // "tightened" agree even after stemming leaves "tighten" and "tighten" or "tightend".
        if (sa == sb || (sa.length >= 4 && sb.length >= 4 && (sa.startsWith(sb) || sb.startsWith(sa)))) return true

        // The stem check runs before this, so two KNOWN words with the same stem ("fan"/"fans")
        // still count as one word; only the looser spelling matches are barred between them.
        if (a in KNOWN && b in KNOWN) return false
        if (a.first() != b.first()) return false
        val longer = maxOf(a.length, b.length)
        // Words of up to seven letters may differ by one edit, longer ones by two.
        val away = distance(a, b)
        // Seven letters or fewer allows one edit, so "clened" (6) against "cleaned" (7) passes at
        // distance 1.
        if (away <= if (longer <= 7) 1 else 2) return true

        // Shorthand: the shorter word's letters all found in order in the longer one
        // (clss, tghtnd), as long as it keeps enough of them.
        val (short, long) = if (a.length < b.length) a to b else b to a
        // The shorter word must keep at least three letters and about half the longer one: "clss"
        // (4) against "class" (5) passes, but "cl" never does.
        return short.length >= 3 && short.length * 2 >= long.length - 2 && subsequence(short, long)
    }

    /** The word with a possessive and a common ending (ing, ed, es, s, e) taken off. */
    private fun stem(w: String) = w.removeSuffix("'s").let {
        when {
            // Each length guard keeps a root of at least three letters, so "sing" and "bed" are
            // left whole.
            it.length > 5 && it.endsWith("ing") -> it.dropLast(3)
            it.length > 4 && it.endsWith("ed") -> it.dropLast(2)
            it.length > 4 && it.endsWith("es") -> it.dropLast(2)
            it.length > 3 && it.endsWith("s") -> it.dropLast(1)
            it.length > 4 && it.endsWith("e") -> it.dropLast(1)
            else -> it
        }
    }

    /** The whole of [short] still in [long], letters in the same order. */
    private fun subsequence(short: String, long: String): Boolean {
        var i = 0
        for (c in long) if (i < short.length && short[i] == c) i++
        return i == short.length
    }

    private fun distance(a: String, b: String): Int {
        val d = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            var prev = d[0]; d[0] = i
            for (j in 1..b.length) {
                val t = d[j]
                // Classic two-row edit distance kept in one array: prev holds the diagonal cell
                // from the previous row before d[j] is overwritten. Cost is one per insert, delete
                // or substitution, so "fan" to "fans" is 1.
                d[j] = minOf(d[j] + 1, d[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1)
                prev = t
            }
        }
        return d[b.length]
    }

    /** Keep what the model got right, refuse the rest. */
    fun result(
        visit: Visit,
        draft: Narrative.Draft,
        tidied: Map<String, String>,
        rejected: Map<String, String>,
    ): NotesPolisher.Result {
        // Start from notes that keep only the visit's parts; every section is then filled
        // with its tidied text, or with what was typed.
        var n = RepairNotes.SECTIONS.fold(ServiceNotes(parts = visit.serviceNotes.parts)) { acc, (k, _) ->
            RepairNotes.with(acc, k, tidied[k] ?: RepairNotes.text(visit.serviceNotes, k))
        }

        // Reasons carry each section's display label, and null when nothing was refused, so no
        // empty reason is shown.
        val reason = rejected.entries
            .joinToString("; ") { (k, why) -> "${RepairNotes.SECTIONS.toMap()[k]}: $why" }
            .takeIf { it.isNotBlank() }

        // The second argument is true when at least one section was accepted, even if others were
        // refused.
        return NotesPolisher.Result(n, tidied.isNotEmpty(), reason,
            draft.recommendations, draft.actionRequired,
            sectionProblems = rejected,
        )
    }

    /** Checks an already fetched reply against the visit's sections. */
    fun parseAndValidate(raw: String, visit: Visit, draft: Narrative.Draft): NotesPolisher.Result {
        // Sections are rebuilt from the visit, so the reply must be judged against the same visit
        // it was asked about.
        val (ok, rejected) = parse(raw, sections(visit))
        return result(visit, draft, ok, rejected)
    }

    fun polish(
        client: OpenRouter,
        visit: Visit,
        draft: Narrative.Draft,
        model: String = OpenRouter.TEXT_MODEL,
        company: String = "Example Power Co",
    ): NotesPolisher.Result {
        val secs = sections(visit)
        // With nothing to tidy no request is made; the notes are rebuilt from what was typed.
        if (secs.isEmpty()) return result(visit, draft, emptyMap(), emptyMap())

        // Reply length is capped at 2000 and temperature kept at 0.2 so the wording stays close to
        // the typed text.
        val raw = client.chat(model, listOf(OpenRouter.Message("user", prompt(visit, secs, company))), 2000, 0.2)
        val (ok, rejected) = parse(raw, secs)
        return result(visit, draft, ok, rejected)
    }
}

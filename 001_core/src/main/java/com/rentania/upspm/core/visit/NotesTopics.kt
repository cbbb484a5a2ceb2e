package com.rentania.upspm.core.visit

/**
 * The narrow set of topics a service narrative covers.
 *
 * Keywords disambiguate bare words like "filter" (a service filter vs. a harmonic-
 * filter check).
 */
object NotesTopics {

    /** Field keys for item-like checklist entries rather than conditions. */
    val ITEMS = setOf("breakers_labeled", "one_line", "air_filters", "sticker", "pdu_sticker", "pdu_labels")

    /**
     * Every topic pattern ignores case, so "Sticker" and "STICKER" match the same way.
     */
    private fun rx(s: String) = Regex(s, RegexOption.IGNORE_CASE)

    /** Ordered so the first match wins: "bypass operating procedures" must read as the
     *  one-line diagram, not as breaker labeling, since both phrases carry "bypass". */
    private val TOPICS = listOf(
        "the one-line diagram" to rx("\\bone[\\s-]*line\\b|\\bsingle[\\s-]*line diagram|\\bbypass (?:operating |operation )?procedures?\\b"),
        "the breaker labels" to rx("\\bbreakers?\\b[^.;]{0,60}\\blabel(?:l?ed|s)?\\b" +
            "|\\blabel(?:l?ed|s)?\\b[^.;]{0,40}\\bbreakers?\\b" +
            "|\\binput, output,? and bypass breakers\\b" +
            "|\\bpanel schedules?\\b"),
        "the air filters" to rx("\\bair[\\s-]*filters?\\b|\\bdust filters?\\b" +
            // A bare "filter" counts only next to a service verb or a size, and
            // never when qualified as a harmonic, EMI, RFI, line, input, output,
            // DC or AC filter.
            "|(?<!harmonic |emi |rfi |line |input |output |dc |ac )\\bfilters?\\b[^.;]{0,30}\\b(?:replaced|changed|cleaned|swapped|installed|sizes?|\\d+\\s*x\\s*\\d+)" +
            "|\\b(?:replaced|changed|cleaned|swapped)\\b[^.;]{0,20}(?<!harmonic |emi |rfi |line |input |output |dc |ac )\\bfilters?\\b"),
        "the service record sticker" to rx("\\bstickers?\\b|\\bservice record\\b"),
        "no customer concerns" to rx("\\b(?:customer|client|site contact)s?\\b[^.;]{0,40}\\b(?:no|any|none|not)\\b[^.;]{0,30}\\bconcerns?\\b" +
            "|\\bno (?:customer|client) concerns?\\b" +
            "|\\b(?:customer|client) concerns?\\b[^.;]{0,20}\\b(?:none|no|n/a)\\b")
    )

    /** The FIRST topic a text covers, answered by its human label, or null. */
    fun topic(text: String): String? = TOPICS.firstOrNull { (_, pat) -> pat.containsMatchIn(text) }?.first

    /** EVERY topic a text touches, not just the first. */
    fun topics(text: String): Set<String> = TOPICS.filter { (_, pat) -> pat.containsMatchIn(text) }.map { it.first }.toSet()

    /**
     * This is the same as saying at least one topic pattern matches.
     */
    fun mentions(text: String): Boolean = topic(text) != null

    /** Splits after sentence-ending punctuation followed by whitespace. */
    private val SENTENCE_END = Regex("(?<=[.!?])\\s+(?=\\S)")

    /** Removes the topic clauses of every sentence that touches a topic, leaving
     *  the rest intact.
     *
     *  `keep` names sentences that mention a topic but must survive anyway. */
    fun strip(text: String, keep: (String) -> Boolean = { false }): String {
        // If the whole text has no topic, it comes back untouched, including its outer whitespace.
        // Any text that does get stripped is trimmed.
        if (!mentions(text)) return text
        // Lines are cleaned one by one: a sentence that runs across a line break is judged as two
        // pieces, and a line that loses every sentence stays behind as an empty line.
        return text.split('\n').joinToString("\n") { line ->
            // Cleaning line by line keeps the field's line structure.
            SENTENCE_END.split(line.trim()).mapNotNull { s ->
                if (!mentions(s) || keep(s)) s
                // Rather than dropping the whole sentence, keep its topic-free
                // clauses.
                else clauses(s)
            }.joinToString(" ")
        }.trim()
    }

    /** Keeps the topic-free clauses of a sentence, with its closing punctuation.
     *  "Air filters replaced, and inverter fan noisy." becomes
     *  "Inverter fan noisy."; null when no clause survives. */
    private fun clauses(s: String): String? {
        // A sentence with no closing punctuation still gets a period, so every returned clause
        // string ends in '.', '!' or '?'.
        val stop = s.trim().lastOrNull()?.takeIf { it in ".!?" } ?: '.'
        val kept = s.trim().trimEnd('.', '!', '?')
            .split(CLAUSE).map { it.trim() }.filter { it.isNotBlank() && !mentions(it) }
        if (kept.isEmpty()) return null
        // Surviving clauses are rejoined with ", and".
        val body = kept.joinToString(", and ")
        // Only the first character is raised to upper case. Clauses after the first keep their
        // case, so "Fan noisy; UPS warm" comes out as "Fan noisy, and UPS warm.".
        return body.replaceFirstChar { it.uppercaseChar() } + stop
    }
    // Clause separators: ", and", ", while" and ";".
    private val CLAUSE = Regex(",\\s+and\\s+|;\\s+|,\\s+while\\s+")

    /**
     * For example, "Air-filters: replaced!" normalizes to "air filters replaced".
     */
    private fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

    /**
     * What the PDF prints: the service notes with topic sentences stripped,
     * except those the keep rule in [printableClean] preserves.
     */
    fun printable(visit: Visit): ServiceNotes {
        // The Issues and Not tested texts are split into sentences, so a single sentence of the
        // narrative can match one sentence of a longer entry.
        val n = visit.serviceNotes
        // Normalized sentences of the visit's Issues and Not tested entries.
        val own = (visit.sectionIssues.values + visit.notTested)
            .flatMap { it.split(SENTENCE_END) }
            .map(::norm).filter { it.isNotBlank() }.toSet()

        // Every field is cleaned against the same entries.
        val out = n.copy(
            inspection  = printableClean(visit, own, "inspection", n.inspection),
            measurements  = printableClean(visit, own, "measurements", n.measurements),
            batteries   = printableClean(visit, own, "batteries", n.batteries),
            checklist = printableClean(visit, own, "checklist", n.checklist),
            outlook   = printableClean(visit, own, "outlook", n.outlook),
            events       = printableClean(visit, own, "events", n.events)
        )
        // Nothing changed: hand back the original object.
        if (out == n) return n
        // When at least one field changed, this is a copy. The visit's own serviceNotes are never
        // modified.
        return out
    }

    /** Strips one field for the printout. A topic sentence is kept when it matches
     *  an Issues / Not tested entry, or when the field was typed and the sentence
     *  is not among the notes written for it. */
    private fun printableClean(visit: Visit, own: Set<String>, key: String, text: String): String {
        // Blank or topic-free fields come back unchanged, so the keep rule is never run for them.
        if (text.isBlank() || !NotesTopics.mentions(text)) return text
        val typed = visit.notesTyped.contains(key)
        // Normalized sentences of the notes written for this field, if any.
        val app = visit.notesWritten[key]?.split(SENTENCE_END)?.map(::norm)?.toSet()
        return NotesTopics.strip(text) { s ->
            val k = norm(s)
            // Keys go through norm on both sides, so case and punctuation differences never stop a
            // sentence from matching its Issues or Not tested entry.
            k in own            // this exact sentence produced an entry
                // Short entries never count as contained in the sentence.
                || own.any { it.length > 12 && it in k }
                // A typed field keeps sentences that were not in its written notes.
                || (typed && (app == null || k !in app))
        }
    }
}

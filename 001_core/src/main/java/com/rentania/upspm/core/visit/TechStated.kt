package com.rentania.upspm.core.visit

import java.util.Locale

/**
 * Derives which battery positions the technician's notes for the AI state as bad
 * ("battery 5 bad", "string 1 batt #3 failed"), with the stated impedance when
 * given, and produces professional fill text for the draft.
 */
object TechStated {

    data class BadBattery(
        val position: String,        // "battery 5" or "String 1 battery 3"
        val reading: String = "",    // "0.11", or "" when none stated
        val unit: String = ""        // "Ohm" | "mOhm" | ""
    )

    private const val BAD = "bad|failed|failing|dead|shorted|defective"
    private const val NOUN = "battery|batt|jar|block"
    private const val STRING = "(?:string\\s+([a-z0-9]{1,3})\\s+)?"
    /**
     * A position is one or two letters with an optional hyphen before up to three digits ("a-12",
     * "b3"), or up to three digits alone.
     */
    private const val POS = "([a-z]{1,2}-?\\d{1,3}|\\d{1,3})"

    private val BAD_FIRST = Regex(
        "\\b(?:$BAD)\\s+$STRING(?:$NOUN)\\s+(?:#\\s*)?$POS\\b", RegexOption.IGNORE_CASE)
    private val POS_FIRST = Regex(
        "\\b$STRING(?:$NOUN)\\s+(?:#\\s*)?$POS\\s+(?:is|was|tested|reads|read|came back|showed)?\\s*" +
            "(?:as\\s+)?(?:$BAD)\\b", RegexOption.IGNORE_CASE)
    private val READING = Regex(
        "\\b(?:impedance|resistance|ir)\\b\\s*(?:of|at|was|is|reads?|reading|=|:)?\\s*" +
            "(\\d+(?:\\.\\d+)?)\\s*(m\\s?ohms?|milli\\s?ohms?|mΩ|mω|ohms?|Ω)?",
        RegexOption.IGNORE_CASE)

    fun badBatteries(text: String): List<BadBattery> {
        val out = mutableListOf<BadBattery>()
        // Splits on newlines, semicolons, and periods followed by whitespace or end of text, so a
        // decimal such as "0.11" stays in one sentence with its battery.
        for (sentence in text.split(Regex("[\\n;]|\\.(?=\\s|$)"))) {
            val hits = buildList {
                BAD_FIRST.findAll(sentence).forEach { add(position(it.groupValues[1], it.groupValues[2])) }
                // Both word orders are tried on each sentence; a phrase caught by both patterns
                // adds the same position twice, and the final distinct pass removes it.
                POS_FIRST.findAll(sentence).forEach { add(position(it.groupValues[1], it.groupValues[2])) }
            }
            if (hits.isEmpty()) continue
            // One reading per sentence: every battery found in the sentence gets the first
            // impedance in it, e.g. "batt 3 and batt 4 failed, impedance 0.11" gives both 0.11.
            val r = READING.find(sentence)
            val reading = r?.groupValues?.get(1).orEmpty()
            val unit = unit(r?.groupValues?.get(2).orEmpty())
            for (pos in hits) out.add(BadBattery(pos, reading, unit))
        }
        // Keeps the first entry per position ignoring case, so a position repeated in a later
        // sentence keeps the earlier sentence's reading.
        return out.distinctBy { it.position.lowercase(Locale.ROOT) }
    }

    fun badBatteries(visit: Visit): List<BadBattery> = badBatteries(visit.aiInstructions)

    private fun position(string: String, p: String): String =
        if (string.isNotBlank()) "String ${string.uppercase(Locale.ROOT)} battery ${p.uppercase(Locale.ROOT)}"
        else "battery ${p.uppercase(Locale.ROOT)}"

    private fun unit(u: String): String = when {
        u.isBlank() -> ""
        // Any unit text starting with "m" ("mohm", "milliohms", "mΩ") means milliohms; any other
        // unit text, such as "ohms" or "Ω", means ohms.
        u.startsWith("m", ignoreCase = true) -> "mOhm"
        else -> "Ohm"
    }

    private fun reading(b: BadBattery): String =
        if (b.reading.isBlank()) "" else b.reading + if (b.unit.isNotBlank()) " ${b.unit}" else ""

    private fun cap(s: String): String = s.replaceFirstChar { it.uppercaseChar() }

    /** Professional wording for the Batteries tab (quotes the reading when given). */
    fun batteriesLine(b: BadBattery): String {
        val r = reading(b)
        return "${cap(b.position)} tested bad" +
            (if (r.isBlank()) "." else ", with an impedance of $r.")
    }

    /** Professional wording for the recommendations. */
    fun recommendation(b: BadBattery): String {
        val r = reading(b)
        return "${cap(b.position)} tested bad" +
            (if (r.isBlank()) "" else " at an impedance of $r") + "; replacement is recommended."
    }

    /** True when this position already appears in [text]; a lettered position may appear without "battery ". */
    fun names(text: String, b: BadBattery): Boolean {
        // A bare number is too ambiguous on its own, so all-digit positions keep
        // their "battery " prefix when matched.
        val key = b.position.removePrefix("battery ").let { if (it == b.position || it.all(Char::isDigit)) b.position else it }
        return Regex("\\b${Regex.escape(key)}\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)
    }

    /**
     * Append professional lines for any stated-bad battery not already named in
     * [text]. Recommendations that say nothing are replaced outright.
     */
    fun kept(text: String, key: String, visit: Visit): String {
        val make: (BadBattery) -> String = when (key) {
            "batteries" -> ::batteriesLine
            "recommendations" -> ::recommendation
            else -> return text        // other sections are returned unchanged
        }
        val missing = badBatteries(visit).filterNot { names(text, it) }.map(make)
        if (missing.isEmpty()) return text
        // A recommendation that Narrative.saysNothing reports is dropped, so only the generated
        // lines remain.
        val base = if (key == "recommendations" && Narrative.saysNothing(text)) "" else text.trim()
        // A blank base is filtered out so the result has no leading space.
        return (listOf(base).filter { it.isNotBlank() } + missing).joinToString(" ")
    }

    /**
     * Adds stated-bad batteries to a draft: fact lines, Batteries and
     * recommendations. Other fields are left unchanged.
     */
    fun into(d: Narrative.Draft, visit: Visit): Narrative.Draft {
        val bad = badBatteries(visit)
        if (bad.isEmpty()) return d
        return d.copy(
            batteries = kept(d.batteries, "batteries", visit),
            recommendations = kept(d.recommendations, "recommendations", visit),
            facts = d.facts + bad.map {
                "Technician-stated finding (notes for the AI): ${batteriesLine(it)} " +
                    "Keep it in Batteries and in the recommendations" +
                    (if (it.reading.isNotBlank() && it.unit.isBlank())
                        "; no unit was given for the reading, so write none" else "")
            }
        )
    }

    /**
     * A stated-bad battery the technician has NOT listed in Action Required.
     * Returns a nudge naming those batteries, with their readings, or null.
     */
    fun confirmAction(visit: Visit): String? {
        // Same position matching as names(), checked against the technician's own Action Required
        // text.
        val open = badBatteries(visit).filterNot { names(visit.actionRequired, it) }
        if (open.isEmpty()) return null
        val list = open.joinToString(", ") {
            "${cap(it.position)}${if (reading(it).isBlank()) "" else " (${reading(it)})"}"
        }
        return "Your notes for the AI say $list tested bad; confirm Action Required (Notes tab)"
    }
}

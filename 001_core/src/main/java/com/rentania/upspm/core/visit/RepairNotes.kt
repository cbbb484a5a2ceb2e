package com.rentania.upspm.core.visit

/**
 * The sections of an equipment repair report: the problem reported, the findings, the work
 * performed and the unit's status on departure, plus the parts used. All of it is typed by the
 * technician; nothing here is drafted.
 */
object RepairNotes {

    /** The repair sections in report order, as (key, label). */
    val SECTIONS: List<Pair<String, String>> = listOf(
        "problem" to "Problem reported",
        "diagnosis" to "Findings",
        "work" to "Work performed",
        "departure" to "Status on departure",
    )

    /** The stock departure answers the Notes tab offers, as (id, text). */
    val DEPARTURE: List<Pair<String, String>> = listOf(
        "normal" to "The UPS was left online in normal operation.",
        "bypass" to "The UPS was left on bypass.",
        "parts" to "The UPS was left awaiting parts.",
    )

    /** One repair section's text; "" for a key that is not a repair section. */
    fun text(n: ServiceNotes, key: String): String = when (key) {
        "problem" -> n.problem
        "diagnosis" -> n.diagnosis
        "work" -> n.work
        "departure" -> n.departure
        else -> ""
    }

    /** The notes with one repair section set; any other key leaves them unchanged. */
    fun with(n: ServiceNotes, key: String, text: String): ServiceNotes = when (key) {
        "problem" -> n.copy(problem = text)
        "diagnosis" -> n.copy(diagnosis = text)
        "work" -> n.copy(work = text)
        "departure" -> n.copy(departure = text)
        else -> n
    }

    /** The parts that name something: a row with neither a part nor a number is left out. */
    fun parts(n: ServiceNotes): List<RepairPart> =
        n.parts.filter { it.part.isNotBlank() || it.number.isNotBlank() }

    /** One line per part: "2 x Fan (part number 123-45)"; a single one has no count. */
    fun partsText(n: ServiceNotes): String = parts(n).joinToString("\n") { p ->
        val name = p.part.trim().ifBlank { "Part" }
        // A quantity of 1 or less gets no count prefix.
        val count = if (p.quantity > 1) "${p.quantity} x " else ""
        // A blank part number adds nothing. "Fan", 2, "123-45" gives "2 x Fan (part number
        // 123-45)"; a blank name with number "9" gives "Part (part number 9)".
        val number = p.number.trim().takeIf { it.isNotBlank() }?.let { " (part number $it)" } ?: ""
        "$count$name$number"
    }

    /**
     * The labels of the sections a repair report must say and that are blank: the problem, the
     * findings or work (either will do), and the status on departure.
     */
    fun missing(v: Visit): List<String> {
        val n = v.serviceNotes
        // getValue cannot fail here, since every key looked up is in SECTIONS.
        val labels = SECTIONS.toMap()
        // Findings and work share one entry, labelled "Work performed", reported only when both
        // are blank. The result follows report order.
        return listOfNotNull(
            labels.getValue("problem").takeIf { n.problem.isBlank() },
            labels.getValue("work").takeIf { n.work.isBlank() && n.diagnosis.isBlank() },
            labels.getValue("departure").takeIf { n.departure.isBlank() },
        )
    }

    /** Whether any repair section holds text or any part is listed. */
    fun any(v: Visit): Boolean =
        SECTIONS.any { (k, _) -> text(v.serviceNotes, k).isNotBlank() } || parts(v.serviceNotes).isNotEmpty()

    /** The readings taken today: non-blank values that were not carried from an earlier visit. */
    fun todaysParameters(v: Visit): Map<String, String> =
        v.parameters.filter { (id, value) -> value.isNotBlank() && v.parameterSources[id] != VisitFactory.CARRIED }

    /** Whether any reading was taken today. */
    fun readingsTaken(v: Visit): Boolean = todaysParameters(v).isNotEmpty()
}

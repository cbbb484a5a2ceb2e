package com.rentania.upspm.core.visit

/** The order of the jars in a string: which swaps belong to a visit, and renumbering a string. */
object JarOrder {

    /** [r] was made on visit [v]: its visit id says so, or, without one, it is dated that day. */
    fun isThisVisits(r: JarReplacement, v: Visit): Boolean =
        if (r.visitId.isNotBlank()) r.visitId == v.id
        else r.at.length >= 10 && v.startedAt.length >= 10 && r.at.take(10) == v.startedAt.take(10)

    /** Old jar number to new, from the jars listed in their new order: [3, 1, 2] gives 3→1, 1→2, 2→3. */
    fun numbering(order: List<Int>): Map<Int, Int> =
        order.withIndex().associate { (i, old) -> old to i + 1 }

    /**
     * String [label] with its jars (and their swap records) renumbered by [map], in the new order.
     * The same instance comes back when nothing would change. The string's own name in [notesFrom]
     * is not touched: jar numbers in notes are the engineer's text.
     */
    fun renumber(v: Visit, label: String, map: Map<Int, Int>, notesFrom: List<Visit> = emptyList()): Visit {
        val t = v.stringTests.firstOrNull { it.label == label } ?: return v
        // A jar missing from the map keeps its number. When no jar and no swap would move, the
        // visit comes back as the same instance.
        if (t.jars.all { (map[it.jar] ?: it.jar) == it.jar } && t.replacements.all { (map[it.jar] ?: it.jar) == it.jar }) return v
        // Jars are sorted so they list in their new order. Swap records keep the order they were
        // stored in.
        val jars = t.jars.map { it.copy(jar = map[it.jar] ?: it.jar) }.sortedBy { it.jar }
        val swaps = t.replacements.map { it.copy(jar = map[it.jar] ?: it.jar) }
        val renumbered = t.copy(jars = jars, replacements = swaps)
        // The identity match swaps in only the string found above, even if another string shares
        // its label.
        return v.copy(stringTests = v.stringTests.map { if (it === t) renumbered else it })
    }
}

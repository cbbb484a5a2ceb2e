package com.rentania.upspm.core.visit

/**
 * STRING-HISTORY LINKING.
 *
 * Each string of a visit carries its current label ([StringTest.label]) and
 * the label the same string had on the PREVIOUS visit
 * ([StringTest.previousLabel] -> [StringTest.historyLabel]).
 *
 * That means on a DIFFERENT DAY you cannot "find this visit's string with letter
 * X in the previous visit" by label equality. This helper finds the previous
 * entry by following the previous-code chain instead: the string's
 * historyLabel names the previous visit's measured label.
 *
 * previousLabel="-" means there WAS no previous reading for that string.
 */
object StringHistory {

    /**
     * Label remap for the previous visit's string entries so they ALIGN by
     * string identity with [today]'s entries. [today]'s [StringTest.label] is
     * the current string identity; its [StringTest.historyLabel] is the label
     * recorded last visit. Re-labelling previous entries to today's labelling
     * lets the comparison match by label.
     * Returns an EMPTY map when no entry of [today] carries a previous label.
     */
    fun labelMap(today: List<StringTest>, previous: List<StringTest>): Map<String, String> {
        // With no previous label on any string of today there is no chain to follow, so no entry
        // is re-labelled.
        if (today.none { it.previousLabel.isNotBlank() }) return emptyMap()
        val prevLabels = previous.map { it.label }.toSet()
        val out = HashMap<String, String>()
        for (t in today) {
            // Pairs whose history equals today's label are skipped because the label is already
            // aligned. A history label that names no previous entry is ignored.
            if (t.historyLabel in prevLabels && t.historyLabel != t.label) out[t.historyLabel] = t.label
        }
        // A previous label that no string of today claims as its history, but
        // that today uses for another string, is prefixed with "~" so the old
        // entry does not collide with today's string of that name.
        val claimed = today.map { it.historyLabel }.toSet()
        for (p in prevLabels) {
            if (p in out || p in claimed) continue
            // A previous label claimed by no string today but reused by one of today's strings
            // gets the "~" prefix, so the old entry cannot pair with that unrelated string.
            if (today.any { it.label == p }) out[p] = "~$p"
        }
        return out
    }

    /**
     * [previous] re-labelled onto [today]'s labelling (see [labelMap]); a
     * verbatim passthrough when the label map is empty. Only the labels change,
     * all other fields of the entries stay intact.
     */
    fun aligned(previous: Visit, today: Visit): Visit {
        val map = labelMap(today.stringTests, previous.stringTests)
        if (map.isEmpty()) return previous
        return previous.copy(stringTests = previous.stringTests.map {
            // Entries whose label is not in the map keep their label unchanged.
            map[it.label]?.let { nl -> it.copy(label = nl) } ?: it
        })
    }

    /**
     * The previous-visit reading belonging to [t] (a string from the CURRENT
     * visit), found by code chain — never by label equality across visits.
     * null = this string had no previous reading.
     */
    fun previousOf(t: StringTest, previous: List<StringTest>): StringTest? {
        // A "-" marker is checked first, so a string with no previous reading cannot match a
        // previous entry that happens to share its history label.
        if (t.previousLabel == StringTest.NO_HISTORY) return null
        // The first match wins when previous labels repeat.
        return previous.firstOrNull { it.label == t.historyLabel }
    }
}

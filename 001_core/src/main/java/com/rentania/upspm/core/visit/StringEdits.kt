package com.rentania.upspm.core.visit

/**
 * Edits to a visit's battery strings. Whatever leaves the list is kept in
 * [Visit.removedStrings] with why: "removed", "combined" (into [RemovedString.combinedInto], tied
 * by [RemovedString.group]) or "replaced", so it can come back.
 */
object StringEdits {

    /** A string name as typed, tidied: spaces collapsed and a leading "String" dropped. */
    fun cleanLabel(s: String): String =
        s.trim().replace(Regex("\\s+"), " ").replace(Regex("(?i)^string\\s+"), "").trim().take(24)

    /** Why [name] cannot name a string on [v] (the string [except] aside), or null when it can. */
    fun labelProblem(v: Visit, name: String, except: String? = null): String? = when {
        name.isBlank() -> "Give the string a name."
        // NO_HISTORY and names starting with "~" are reserved.
        name == StringTest.NO_HISTORY || name.startsWith("~") -> "\"${name.take(24)}\" cannot name a string."
        // [except] lets a string keep its own name during a rename.
        v.stringTests.any { it.label == name && it.label != except } -> "There is already a String $name on this visit."
        else -> null
    }

    /**
     * Strings [a] and [b] as one string [name]: [a]'s jars, then [b]'s numbered on from them. Both
     * are kept in the removed list under [group], so [splitBack] can undo it.
     */
    fun combine(v: Visit, a: String, b: String, name: String, stamp: String, group: String, notesFrom: List<Visit>): Visit {
        val ia = v.stringTests.indexOfFirst { it.label == a }
        val ib = v.stringTests.indexOfFirst { it.label == b }
        // An unknown label, or a and b naming the same string, leaves the visit unchanged.
        if (ia < 0 || ib < 0 || ia == ib) return v
        val ta = v.stringTests[ia]
        val tb = v.stringTests[ib]
        // With no jars, A gives offset 0 and B's first jar defaults to 1.
        val offset = ta.jars.maxOfOrNull { it.jar } ?: 0
        val bFirst = tb.jars.minOfOrNull { it.jar } ?: 1
        // B's numbering continues A's unless it already does (one string read as two banks).
        val shift = if (bFirst > offset) 0 else offset
        val jars = ta.jars + tb.jars.map { it.copy(jar = it.jar + shift) }
        val parts = listOf(ta, tb).map { t ->
            val add = if (t === tb) shift else 0
            // Each part records its range in the combined numbering. A string with no jars gives
            // 0..0 before the shift.
            StringPart(t.testerBank, t.testedAt, (t.jars.minOfOrNull { it.jar } ?: 0) + add,
                (t.jars.maxOfOrNull { it.jar } ?: 0) + add, t.label)
        }
        val combined = ta.unmarked().copy(
            label = name,
            testedAt = maxOf(ta.testedAt, tb.testedAt),
            referenceImpedanceMilliOhm = ta.referenceImpedanceMilliOhm.takeIf { it > 0.0 } ?: tb.referenceImpedanceMilliOhm,
            jars = jars.sortedBy { it.jar },
            replacements = ta.replacements + tb.replacements.map { it.copy(jar = it.jar + shift) },
            previousLabel = ta.historyLabel.takeIf { it != name }.orEmpty(),
            parts = parts,
        )
        // Each string's original index is kept so splitBack can put it back in place.
        val taken = listOf(ia to ta, ib to tb).map { (i, t) ->
            RemovedString(t, stamp, i, "combined", group, name)
        }
        // The combined string takes A's slot; B's slot is dropped.
        val tests = v.stringTests.mapIndexedNotNull { i, t -> when (i) { ia -> combined; ib -> null; else -> t } }
        return renamedInNotes(v.copy(stringTests = tests, removedStrings = v.removedStrings + taken), listOf(a, b), name, notesFrom)
    }

    /**
     * Two strings of [v] that look like one string tested as two banks: the second's batteries
     * number on from the first's, and the previous visit (when known) had one string that long.
     */
    fun combineHint(v: Visit, prev: Visit?): Pair<String, String>? {
        // Strings that are already combined (with parts) are never suggested again.
        val tests = v.stringTests.filter { it.jars.isNotEmpty() && it.parts.isEmpty() }
        for (a in tests) for (b in tests) {
            if (a === b) continue
            val aMax = a.jars.maxOf { it.jar }
            // A must start at jar 1 and B must start right after A's last jar, e.g. A 1..16 with B
            // 17..32.
            if (a.jars.minOf { it.jar } != 1 || b.jars.minOf { it.jar } != aMax + 1) continue
            val total = a.jars.size + b.jars.size
            // With no previous visit, or one with no strings, the numbering alone is enough.
            if (prev == null || prev.stringTests.isEmpty() || prev.stringTests.any { it.jars.size == total })
                return a.label to b.label
        }
        return null
    }

    /** Why the combine [group] cannot be split back, or null when it can. */
    fun splitBackProblem(v: Visit, group: String): String? {
        // A blank group matches nothing, so removed and replaced strings cannot be split back.
        val parts = v.removedStrings.filter { it.group == group && group.isNotBlank() }
        if (parts.isEmpty()) return "Those strings are not combined on this visit any more."
        val into = parts.first().combinedInto
        val rest = v.stringTests.filter { it.label != into }
        // Only labels other than the combined one can clash, since that string goes on split.
        return parts.firstOrNull { p -> rest.any { it.label == p.test.label } }
            ?.let { "There is already a String ${it.test.label} on this visit." }
    }

    /** Undoes the combine [group]: the combined string goes, its parts come back where they were. */
    fun splitBack(v: Visit, group: String): Visit {
        val parts = v.removedStrings.filter { it.group == group && group.isNotBlank() }
        if (parts.isEmpty()) return v
        val into = parts.first().combinedInto
        val tests = v.stringTests.filter { it.label != into }.toMutableList()
        // Ascending positions let each insert land at its old index. coerceIn clamps it when the
        // list has since shrunk.
        parts.sortedBy { it.position }.forEach { p -> tests.add(p.position.coerceIn(0, tests.size), p.test) }
        return v.copy(stringTests = tests, removedStrings = v.removedStrings.filter { it !in parts })
    }

    /** String [label] off the visit, kept in the removed list. */
    fun remove(v: Visit, label: String, stamp: String): Visit {
        val i = v.stringTests.indexOfFirst { it.label == label }
        if (i < 0) return v
        return v.copy(
            stringTests = v.stringTests.filterIndexed { j, _ -> j != i },
            removedStrings = v.removedStrings + RemovedString(v.stringTests[i], stamp, i, "removed"),
        )
    }

    /** Why removed string [index] cannot come back (under [label], if given), or null when it can. */
    fun restoreProblem(v: Visit, index: Int, label: String? = null): String? {
        val r = v.removedStrings.getOrNull(index) ?: return "That removed string is not on this visit any more."
        // Combined strings come back only through splitBack.
        if (r.group.isNotBlank()) return "String ${r.test.label} was combined into ${r.combinedInto}; split that back instead."
        return labelProblem(v, label ?: r.test.label)
    }

    /** Removed string [index] back where it was, under [label] when one is given. */
    fun restore(v: Visit, index: Int, label: String?): Visit {
        val r = v.removedStrings.getOrNull(index) ?: return v
        val test = if (label != null && label != r.test.label)
            // A renamed restore keeps its history label as the link to the previous visit.
            r.test.copy(label = label, previousLabel = r.test.historyLabel) else r.test
        val tests = v.stringTests.toMutableList().apply { add(r.position.coerceIn(0, size), test) }
        return v.copy(stringTests = tests, removedStrings = v.removedStrings.filterIndexed { i, _ -> i != index })
    }

    /**
     * String [label] named [name], linked to the previous visit's string [link] ("-" = none).
     * The visit's own notes follow the new name; text still as in [notesFrom] is left.
     */
    fun rename(v: Visit, label: String, name: String, link: String, notesFrom: List<Visit>): Visit {
        // A link equal to the new name is stored as "", since the name already matches.
        val previous = if (link == name) "" else link
        val tests = v.stringTests.map { if (it.label == label) it.copy(label = name, previousLabel = previous) else it }
        // With the name unchanged, the notes have nothing to rename.
        if (label == name) return v.copy(stringTests = tests)
        return renamedInNotes(v.copy(stringTests = tests), listOf(label), name, notesFrom)
    }

    /**
     * The previous visit's string that [old] (now to be called [new]) continues: the link it
     * already has, else the previous string of the old name, else of the new one, else "-".
     */
    fun defaultLink(v: Visit, old: String, new: String, prev: Visit?): String {
        val t = v.stringTests.firstOrNull { it.label == old }
        val labels = prev?.stringTests?.map { it.label }.orEmpty()
        // An existing link wins, even when there is no previous visit.
        t?.previousLabel?.takeIf { it.isNotBlank() }?.let { return it }
        return when {
            // With no previous visit, the old name is assumed to continue.
            prev == null -> old
            old in labels -> old
            new in labels -> new
            else -> StringTest.NO_HISTORY
        }
    }

    /** Strings [before] had that [after] replaced under the same name, kept as "replaced". */
    fun keepReplaced(before: Visit, after: Visit, stamp: String): Visit {
        val now = after.stringTests.associateBy { it.label }
        val replaced = before.stringTests.withIndex().filter { (_, t) ->
            val n = now[t.label]
            // Only a string that held a reading above 0 is kept; an identical or unread one is
            // not.
            n != null && n != t && t.jars.any { it.impedanceMilliOhm > 0.0 || it.voltage > 0.0 }
        }
        if (replaced.isEmpty()) return after
        return after.copy(removedStrings = after.removedStrings + replaced.map { (i, t) ->
            RemovedString(t, stamp, i, "replaced")
        })
    }

    /** "String A" in the visit's own notes becomes "String [name]"; notes still as carried stay. */
    private fun renamedInNotes(v: Visit, old: List<String>, name: String, notesFrom: List<Visit>): Visit {
        val carried = notesFrom.map { it.serviceNotes }
        fun fix(text: String, pick: (ServiceNotes) -> String): String {
            // Text identical to a source visit's is treated as carried and left as it is.
            if (text.isBlank() || carried.any { pick(it) == text }) return text
            // Word boundaries stop "String A" matching "String AB", and escaping keeps labels
            // literal.
            return old.fold(text) { acc, o -> acc.replace(Regex("\\bString ${Regex.escape(o)}\\b"), "String $name") }
        }
        val n = v.serviceNotes
        // Only these three sections are rewritten.
        val out = n.copy(
            measurements = fix(n.measurements) { it.measurements },
            batteries = fix(n.batteries) { it.batteries },
            outlook = fix(n.outlook) { it.outlook },
        )
        return if (out == n) v else v.copy(serviceNotes = out)
    }
}

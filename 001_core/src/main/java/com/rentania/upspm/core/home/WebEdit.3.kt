package com.rentania.upspm.core.home

import com.rentania.upspm.core.visit.StringEdits
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.util.Locale

// Builds the strings view for a visit, with its removed rows, combine hint, link choices and
// suggested battery count, and formats percentages.
object WebEdit {

    // ---- strings ----

    fun strings(v: Visit, previous: Visit?): StringsView {
        // Indices are taken before reversing so each row keeps its position in removedStrings.
        // Reversing before distinctBy keeps the newest row of each group. Ungrouped rows get a
        // unique "#i" key, so none of them are merged.
        val removed = v.removedStrings.withIndex().reversed().distinctBy { (i, r) ->
            r.group.ifBlank { "#$i" }
        }.map { (i, r) ->
            val t = r.test
            val siblings = if (r.group.isBlank()) emptyList()
            else v.removedStrings.filter { it.group == r.group }.sortedBy { it.test.label }

            val title = if (siblings.size > 1) "Strings " + siblings.joinToString(" and ") { it.test.label }
            else "String ${t.label}"
            val source = if (t.testerBank > 0) "tester bank ${t.testerBank}" else "typed by hand"
            val detail = if (siblings.size > 1) siblings.joinToString("; ") { g -> "${g.test.label}: ${g.test.jars.size} batteries" }
            else "${t.jars.size} batteries, $source" + (stamp(t.testedAt).let { if (it.isBlank()) "" else ", tested $it" })

            val whyLabel = when (r.why) {
                "combined" -> "Combined into String ${r.combinedInto}"
                "replaced" -> "Replaced by a new download"
                "split" -> "Split back into its strings"
                else -> "Removed"
            } + (stamp(r.removedAt).let { if (it.isBlank()) "" else " $it" })

            // A grouped row is checked as a split-back of its whole group. A single row is checked
            // as a restore of its original index.
            val blocker = if (r.group.isNotBlank()) StringEdits.splitBackProblem(v, r.group)
            else StringEdits.restoreProblem(v, i)

            // Default relabel: first free label A-Z.
            val default = ('A'..'Z').map { it.toString() }.firstOrNull { l -> v.stringTests.none { it.label == l } } ?: ""
            RemovedRow(i, title, detail, whyLabel, r.group, blocker ?: "", default)
        }

        // Combine hint.
        val hint = StringEdits.combineHint(v, previous)?.let { (labelA, labelB) ->
            val testA = v.stringTests.firstOrNull { it.label == labelA }
            val testB = v.stringTests.firstOrNull { it.label == labelB }
            // minOf and maxOf throw on an empty list, so the hint is dropped unless both strings
            // have batteries.
            if (testA != null && testB != null && testA.jars.isNotEmpty() && testB.jars.isNotEmpty()) CombineHint(
                labelA, labelB,
                sentence = "Strings $labelA and $labelB look like one string of ${testA.jars.size + testB.jars.size}",
                support = "String $labelA has batteries ${testA.jars.minOf { it.jar }} to ${testA.jars.maxOf { it.jar }} " +
                    "and String $labelB has ${testB.jars.minOf { it.jar }} to ${testB.jars.maxOf { it.jar }}, as when " +
                    "one string is tested as two tester banks. Nothing changes unless you combine them.",
            ) else null
        }

        // Each new string's default link to a previous label; "-" = new string.
        val previousLabels = previous?.stringTests?.map { it.label } ?: emptyList()
        val defaultLinks = v.stringTests.associate { t ->
            val d = StringEdits.defaultLink(v, t.label, t.label, previous)
            // A default is kept only if it names a previous label. Otherwise the string shows as
            // new.
            t.label to if (d in previousLabels) d else "-"
        }

        val nextLabel = ('A'..'Z').map { it.toString() }.firstOrNull { l -> v.stringTests.none { it.label == l } } ?: "A"
        // idx is the count of current strings, so the suggestion uses the previous string at the
        // same position. For example, a total of 120 over 3 previous strings gives 40.
        val idx = v.stringTests.size
        return StringsView(
            removed, hint,
            previousLabels,
            previous?.startedAt?.let { stamp(it) } ?: "",
            defaultLinks,
            16,
            nextLabel = nextLabel,
            // Fall back to the unit's battery total split over the previous strings.
            suggestedJars = previous?.stringTests?.getOrNull(idx)?.jars?.size
                ?: previous?.stringTests?.firstOrNull()?.jars?.size
                ?: (v.unit.battery.totalQuantity.takeIf { it > 0 }
                    ?.let { total -> total / maxOf(1, previous?.stringTests?.size ?: 1) } ?: 40),
            suggestedReference = VisitFactory.referenceFor(v.unit, previous, stringLabel = nextLabel, index = idx),
        )
    }

    /**
     * Whole values drop decimals, so 12.0 gives "12%" and 12.34 gives "12.3%". Locale.US keeps a
     * dot separator.
     */
    private fun percent(d: Double): String =
        if (d == Math.floor(d)) "${d.toLong()}%" else "%.1f%%".format(Locale.US, d)

}

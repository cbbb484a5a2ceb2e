package com.rentania.upspm.core.generex

import com.rentania.upspm.core.visit.GenerexCapture
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit

/**
 * Writes a reviewed BACS page into the visit's string tests: the page's i-th string
 * becomes the test on tester bank 101 + i, one jar per row (a figure not read counts as
 * 0.0), tested at the time of acceptance, and [GenerexCapture] goes on the visit marked
 * accepted then.
 *
 * The label and reference impedance come from the test this visit already holds on that
 * bank, else from the previous visit's test on that bank, by label, or in the same place,
 * so the string keeps its name and limits from one visit to the next. Tests from other
 * testers are left as they are.
 */
object BacsToStrings {

    /** The first bank a Generex string is stored on. */
    const val FIRST_BANK = 101

    fun apply(visit: Visit, page: BacsPage, previous: Visit?, now: String, capture: GenerexCapture): Visit {
        // Only tests on Generex banks can lend a label or reference; tests from other testers
        // never do.
        val mine = visit.stringTests.filter { it.testerBank >= FIRST_BANK }
        val before = previous?.stringTests.orEmpty()
        val tests = page.strings.mapIndexed { i, s ->
            val bank = FIRST_BANK + i
            val key = BacsReader.label(s.label)
            val earlier = mine.firstOrNull { it.testerBank == bank }
            // Lookup order: the same bank, then a matching label key (history label or label),
            // then the test in the same position.
            val last = before.firstOrNull { it.testerBank == bank }
                ?: before.firstOrNull { BacsReader.label(it.historyLabel) == key || BacsReader.label(it.label) == key }
                ?: before.getOrNull(i)
            // The first positive reference wins, this visit's before the previous one's; 0.0 when
            // neither has one.
            val reference = listOfNotNull(earlier, last).map { it.referenceImpedanceMilliOhm }.firstOrNull { it > 0.0 } ?: 0.0
            val label = earlier?.label?.takeIf { it.isNotBlank() } ?: last?.label?.takeIf { it.isNotBlank() } ?: s.label
            StringTest(
                label = label,
                testerBank = bank,
                testedAt = now,
                referenceImpedanceMilliOhm = reference,
                jars = s.rows.sortedBy { it.no }.map { r ->
                    JarResult(jar = r.no, impedanceMilliOhm = r.ri?.number ?: 0.0, voltage = r.volts?.number ?: 0.0)
                },
            )
        }
        return visit.copy(
            stringTests = visit.stringTests.filter { it.testerBank < FIRST_BANK } + tests,
            generexCapture = capture.copy(acceptedAt = now),
        )
    }
}

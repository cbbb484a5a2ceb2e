package com.rentania.upspm.core.generex

import com.rentania.upspm.core.visit.GenerexCapture
import com.rentania.upspm.core.visit.Visit
import kotlin.math.abs

/**
 * Rebuilds the page of a BACS capture that was accepted but stored without one,
 * from a re-read of the stored frames, keeping it only when it agrees with the
 * saved string tests.
 *
 * The stored cells and the re-read page come in, a [GenerexCapture] out, or null
 * when the re-read is absent, empty, or a different reading.
 */
object BacsRebuild {

    /** True when this visit is worth rebuilding. */
    fun needed(v: Visit): Boolean {
        val cap = v.generexCapture
        return cap.page == null && cap.acceptedAt.isNotBlank() && cap.shots.isNotEmpty()
    }

    /**
     * The capture to store when the re-read is trustworthy: has rows, still
     * points at the same frames, and agrees value-for-value with the stored
     * cells. Otherwise null.
     */
    fun fromAccepted(
        v: Visit,
        review: GenerexScreens.Review?,
        reviewShots: List<String>,
    ): GenerexCapture? {
        review ?: return null
        if (!needed(v)) return null
        val cap = v.generexCapture
        // The list comparison checks both order and content, so reordered frames count as a
        // different set.
        if (reviewShots != cap.shots) return null          // not the stored frames
        val page = review.page
        if (page.strings.all { it.rows.isEmpty() }) return null
        if (!agrees(v, page)) return null                  // a different reading
        // The first non-blank page heading across all reads fills the title, and only when the
        // stored title is blank.
        val title = review.reads.flatten()
            .map { it.page.trim() }.firstOrNull { it.isNotBlank() } ?: ""
        return cap.copy(
            page = GenerexScreens.printable(page),
            title = cap.title.ifBlank { title },
        )
    }

    /** The re-read row for row against the stored cells (jar, voltage, Ri). */
    internal fun agrees(v: Visit, page: BacsPage): Boolean = page.strings.withIndex().all { (i, s) ->
        val test = v.stringTests.firstOrNull { it.testerBank == BacsToStrings.FIRST_BANK + i }
            ?: return false                              // no stored test for this string
        // Rows are sorted by jar number before zipping, so the stored jars must also be in
        // ascending order or the pairing fails.
        val rows = s.rows.sortedBy { it.no }
        test.jars.size == rows.size && test.jars.zip(rows).all { (j, r) ->
            j.jar == r.no && same(j.voltage, r.volts?.number ?: 0.0) &&
                same(j.impedanceMilliOhm, r.ri?.number ?: 0.0)
        }
    }

    /**
     * Values are compared with a tight tolerance of 1e-9, so only floating-point noise is
     * absorbed; any real difference in a reading fails the match.
     */
    private fun same(a: Double, b: Double) = abs(a - b) < 1e-9
}

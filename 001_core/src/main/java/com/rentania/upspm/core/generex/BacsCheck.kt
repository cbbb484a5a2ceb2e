package com.rentania.upspm.core.generex

import java.util.Locale
import kotlin.math.abs

/**
 * Plausibility checks and human-readable flags for a read [BacsPage].
 *
 * We can't prove a value right, so we check what the page itself implies and what is missing. Every flag lands on
 * [BacsPage.flags]. An unreadable cell is flagged, never waved through.
 *
 * Always re-runnable: before re-judging, we drop the `check`-kind flags a previous run wrote, so calling
 * [check] twice gives the same answer as calling it once.
 */
object BacsCheck {

    // Expected text formats of the voltage, temperature and Ri cells.
    private val twoDecimals = Regex("""^\d{1,2}\.\d{2}$""")
    private val tempFormat = Regex("""^-?\d{1,3}(\.\d)?$""")
    private val riFormat = Regex("""^\d{1,2}(\.\d{1,3})?$""")

    /** Largest allowed gap between the total of the row voltages and the page's Σ Voltage. */
    const val SUM_TOLERANCE_V = 0.05
    /** Largest allowed gap between the page's target voltage and the mean row voltage. */
    const val TARGET_TOLERANCE_V = 0.20

    /** Row pitch in screenshot pixels below which the table's digits are flagged as too small to read reliably. */
    const val LEGIBLE_ROW_PX = 16

    /**
     * Cross-check [page] against itself and the unit, and append a flag for everything that needs a human look.
     * [expectedCount] is the battery count on record for the unit, if known; [rowPitchPx] is the table's row pitch in
     * source pixels, or 0 to skip the legibility check.
     */
    fun check(page: BacsPage, expectedCount: Int? = null, rowPitchPx: Int = 0): BacsPage {
        // Only flags of kind "check" are dropped, so flags from other stages survive and a second
        // run replaces rather than doubles this run's own.
        val flags = ArrayList(page.flags.filter { it.kind != "check" })
        fun flag(reason: String, string: String = "", batteryNo: Int? = null, field: String = "", review: Boolean = true) {
            flags += BacsFlag(reason, string, batteryNo, field, review, "check")
        }

        if (page.strings.isEmpty()) flag("No battery string grid was read from the screenshots.")

        for (s in page.strings) {
            val nos = s.rows.map { it.no }
            // The highest battery number read stands in for the expected count, so a gap is found
            // only below it; batteries missing after the last read row go unflagged here.
            val expected = nos.maxOrNull() ?: 0
            if (s.rows.isEmpty()) flag("${s.label} has no rows.", s.label)
            val missing = (1..expected).filter { it !in nos }
            if (missing.isNotEmpty()) {
                flag("${s.label}: battery ${missing.joinToString()} not on the screenshots.", s.label)
            }
            for (r in s.rows) {
                val v = r.volts
                if (v == null) flag("no voltage read", s.label, r.no, field = "volts")
                else {
                    // A typed value skips the format check, since only text read off the
                    // screenshot must show two decimals.
                    if (!v.typed && !twoDecimals.matches(v.value)) {
                        flag("voltage ${v.value} is not shown with two decimals", s.label, r.no, field = "volts")
                    }
                    v.number?.let { n ->
                        if (n < 11.0 || n > 15.5) {
                            flag("voltage ${v.value} V is outside 11.0 to 15.5 V", s.label, r.no, field = "volts")
                        }
                    }
                }
                val t = r.temp
                // A missing temperature is flagged without asking for review, unlike a missing
                // voltage or Ri.
                if (t == null) flag("no temperature read", s.label, r.no, field = "temp", review = false)
                else if (!tempFormat.matches(t.value)) {
                    flag("temperature ${t.value} is not a number", s.label, r.no, field = "temp")
                } else {
                    t.number?.let { f ->
                        val (lo, hi) = if (s.tempUnit == "C") 4.4 to 48.9 else 40.0 to 120.0
                        if (f < lo || f > hi) flag(
                            "temperature %s \u00b0%s is outside %.0f to %.0f".format(Locale.US, t.value, s.tempUnit, lo, hi),
                            s.label, r.no, field = "temp",
                        )
                    }
                }
                val ri = r.ri
                if (ri == null) flag("no Ri read", s.label, r.no, field = "ri")
                else if (!riFormat.matches(ri.value)) {
                    flag("Ri ${ri.value} is not a number", s.label, r.no, field = "ri")
                } else {
                    ri.number?.let { n ->
                        if (n < 0.5 || n > 60.0) flag("Ri ${ri.value} m\u03a9 is outside 0.5 to 60 m\u03a9", s.label, r.no, field = "ri")
                    }
                }
                // Charge has no format check and a missing charge is not flagged; only a read
                // number outside 0 to 100 is.
                r.charge?.number?.let { c ->
                    if (c < 0.0 || c > 100.0) {
                        flag("charge ${r.charge.value} % is outside 0 to 100", s.label, r.no, field = "charge")
                    }
                }
            }

            // Σ Voltage should equal the sum of the row voltages; only checked when every row has a voltage.
            val voltages = s.rows.mapNotNull { it.volts?.number }
            val sum = s.sumVoltage?.number
            // No Σ Voltage is noted without review; with one, the sum check runs only when every
            // row has a voltage, e.g. 3 rows but 2 voltages skips it.
            if (sum == null) {
                flag(
                    "${s.label}: no \u03a3 Voltage on the screenshots to check the voltages against.",
                    s.label, field = "sum", review = false,
                )
            } else if (voltages.size == s.rows.size && voltages.isNotEmpty()) {
                val tot = voltages.sum()
                // The small epsilon keeps a gap of exactly the tolerance from being flagged through float error.
                if (abs(tot - sum) > SUM_TOLERANCE_V + 1e-9) {
                    flag(
                        "the voltages add up to %.2f V but the page shows \u03a3 Voltage %s V".format(Locale.US, tot, s.sumVoltage?.value),
                        s.label, field = "sum",
                    )
                }
            }

            // A target the page reports should match the mean of what it reports.
            s.targetVoltage?.number?.let { target ->
                if (voltages.isNotEmpty()) {
                    // The mean uses only rows with a voltage, so it is checked even when some rows
                    // lack one.
                    val mean = voltages.average()
                    if (abs(target - mean) > TARGET_TOLERANCE_V) {
                        flag(
                            "target voltage %s V is far from the mean %.2f V".format(Locale.US, s.targetVoltage.value, mean),
                            s.label, field = "target",
                        )
                    }
                }
            }
        }

        // The counts in the page's info table should match what was read.
        val batteries = page.batteryCount
        // Non-digits are stripped before parsing, so "24 blocks" reads as 24; text with no digits
        // gives null and skips the check.
        val blocks = page.info(BacsInfo.Key.NUMBER_OF_BLOCKS).filter { it.isDigit() }.toIntOrNull()
        if (blocks != null && blocks != batteries) {
            flag("the page lists Number of Blocks $blocks but $batteries batteries were read.", field = "info:Number of Blocks")
        }
        val listedStrings = page.info(BacsInfo.Key.NUMBER_OF_STRINGS).filter { it.isDigit() }.toIntOrNull()
        // No string-count flag when no grid was read, since the empty page is already flagged
        // above.
        if (listedStrings != null && listedStrings != page.strings.size && page.strings.isNotEmpty()) {
            flag(
                "the page lists Number of Strings $listedStrings but ${page.strings.size} string grid(s) were read.",
                field = "info:Number of Strings",
            )
        }
        // A count of zero or less on record is treated as unknown.
        if (expectedCount != null && expectedCount > 0 && batteries != expectedCount) {
            flag("the unit has $expectedCount batteries on record but $batteries were read.")
        }

        // When the screenshot's text is too small, the digits read from it may be wrong — say so.
        if (rowPitchPx in 1 until LEGIBLE_ROW_PX) {
            // rough text height estimated from the row pitch
            val px = (rowPitchPx * 5) / 12
            flag(
                "the table's text is only about $px px tall in the screenshot, too small to tell some digits apart (6 and 8, 0 and 8); " +
                    "check the values against the page, or zoom the browser in before the screenshot.",
            )
        }

        // A copy with the new flag list is returned; the passed page keeps its old flags.
        return page.copy(flags = flags)
    }
}

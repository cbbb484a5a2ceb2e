package com.rentania.upspm.core.ibex

import com.rentania.upspm.core.battery.suspectJars
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Advisories when an attached tester's contents do not match this visit.
 *
 * A tester holds whatever it last recorded until it is cleared, so it may
 * come back holding another site's readings.
 */
object TesterChecks {
    private val fmt = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

    /** Stamps from before this year come from an unset tester clock. */
    const val CLOCK_SET_FROM = 2021

    /**
     * @param dataset    what the tester is holding
     * @param previous   this unit's last visit (its saved strings are the
     *                   cross-check reference), or null when there is none
     * @param unit       the unit the attach targets (battery records)
     * @param visitDate  the date being visited
     * @param others     other units' saved visits
     */
    fun check(
        dataset: IbexDataset,
        previous: Visit?,
        unit: UpsUnit,
        visitDate: LocalDate?,
        others: List<Visit> = emptyList(),
    ): List<String> {
        val out = mutableListOf<String>()
        val banks = dataset.banksWithData
        // With no banks, the cross-checks below have nothing to compare, so only this one advisory
        // is returned.
        if (banks.isEmpty()) {
            out += "The tester holds no readings."
            return out
        }
        val prev = previous?.stringTests.orEmpty()
        val prevDate = previousDate(previous)

        // Years stamped by an unset tester clock; such dates cannot support
        // the wrong-test-date advisory below.
        val cleared = banks
            .mapNotNull { it.testedAt?.toLocalDate() }
            .filter { clockNotSet(it) }
            .map { it.year }
            .distinct()
            .sorted()
        if (cleared.isNotEmpty()) {
            out += "The tester's clock is not set (it stamps " +
                cleared.joinToString(" and ") + "), so its dates cannot show " +
                "whether a bank is today's. Check that each bank's readings " +
                "are this unit's, and set the tester's clock."
        }

        // With history, a bank count that differs from the saved string
        // count means some banks are not this unit's or were not cleared.
        if (prev.isNotEmpty() && banks.size != prev.size) {
            out += "The tester has ${banks.size} bank(s) with data; the last " +
                "report had ${prev.size} string(s). Attach the right banks " +
                "by hand, and clear old banks on the tester."
        }

        banks.forEachIndexed { i, bank ->
            val label = ('A' + i.coerceIn(0, 25)).toString()
            // Match by label first, then fall back to the same position when the saved labels are
            // not plain letters.
            val prevString = prev.firstOrNull { it.label == label } ?: prev.getOrNull(i)
            if (prevString != null && bank.jarCount != prevString.jars.size) {
                out += "Bank ${bank.number} has ${bank.jarCount} slots; " +
                    "String $label had ${prevString.jars.size} batteries " +
                    "last visit. " +
                    if (bank.jarCount > prevString.jars.size) {
                        "A re-test saved into a new slot instead of over the " +
                            "old one adds a slot: check the slot numbers " +
                            "against the batteries."
                    } else {
                        "Some batteries may not have been saved."
                    }
            }
            val bankDate = bank.testedAt?.toLocalDate()
            // A date from an unset clock is left out here, because the clock advisory above
            // already covers it.
            if (bankDate != null && visitDate != null &&
                bankDate.isBefore(visitDate) && !clockNotSet(bankDate)
            ) {
                out += "Bank ${bank.number} was tested on " +
                    "${bankDate.format(fmt)}, not today. The tester may " +
                    "still hold another site's data."
            }
            // The BankFit reasons and notes for this bank, judged against
            // the matching saved string.
            val asString = BankFit.asString(bank, label, VisitFactory.referenceFor(unit, previous, label, i))
            BankFit.problems(asString, unit, prevString, others, previousDate = prevDate)
                .forEach { out += "Bank ${bank.number}: $it." }
            BankFit.notes(asString, unit, prevString, previousDate = prevDate)
                .forEach { out += "Bank ${bank.number}: $it." }

            // Slots with a voltage but no impedance are reported apart from
            // the other suspect slots.
            val voltageOnly = bank.readings
                .filter { it.impedanceMilliOhm <= 0.0 && it.voltage >= 1.0 }
                .map { it.index }
                .toSet()
            val suspectSlots = suspectSlots(bank).filter { it !in voltageOnly }
            if (suspectSlots.isNotEmpty()) {
                out += "Bank ${bank.number}: slots ${suspectSlots.joinToString()} " +
                    "have no voltage or an off-scale impedance (clip off the " +
                    "post when saved). Re-test them or type the values."
            }
            if (voltageOnly.isNotEmpty()) {
                out += "Bank ${bank.number}: slots ${voltageOnly.sorted().joinToString()} " +
                    "have a voltage but no impedance, so they are not judged. " +
                    "Re-test them for impedance or type the values."
            }
        }

        // Total count against the unit record.
        val totalJars = banks.sumOf { it.jarCount }
        val expected = unit.battery.totalQuantity
        // When the bank count already disagrees with history, that advisory stands in for this
        // one. A total of 0 in the unit record means no count is recorded.
        if (expected > 0 && totalJars != expected &&
            (prev.isEmpty() || banks.size == prev.size)
        ) {
            out += "The tester holds $totalJars readings; the unit record " +
                "says $expected batteries."
        }
        return out
    }

    /** The previous visit's date, from its start stamp; null if it does not parse. */
    fun previousDate(previous: Visit?): LocalDate? =
        previous?.startedAt?.let {
            // A stamp that will not parse yields null instead of failing the whole check.
            runCatching { LocalDateTime.parse(it).toLocalDate() }.getOrNull()
        }

    /**
     * True for a date-stamp year too early to be real: the unset tester
     * clock, not a real test.
     */
    fun clockNotSet(tested: LocalDate): Boolean = tested.year < CLOCK_SET_FROM

    /** Slots a suspected-contamination flag names, from the bank's readings. */
    fun suspectSlots(bank: Bank): List<Int> = suspectJars(bank.readings)
}

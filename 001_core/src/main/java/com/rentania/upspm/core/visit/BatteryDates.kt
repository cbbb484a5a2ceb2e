package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.BatteryForecast
import java.time.LocalDate
import java.time.LocalDateTime

/** The rules for the battery date-codes that travel with a job, shared so
 *  every surface shows the same code for the same job.
 *
 *  Code format is MM/YYYY, taken from the installed date when the battery
 *  tab has no usable code of its own. */
object BatteryDates {

    private const val AHEAD_MONTHS = 1L  // how far past the job's day a date may lie
    private const val SET_MONTHS = 3L    // gap that marks a newer battery set

    /** The job's day, from its start time; null when that can't be read. */
    fun day(v: Visit): LocalDate? = runCatching {
        // A full date-time is tried first; a plain date, or a date-time prefix the first parse
        // rejects, falls back to its first ten characters.
        LocalDateTime.parse(v.startedAt).toLocalDate()
    }.getOrNull() ?: runCatching {
        LocalDate.parse(v.startedAt.take(10))
    }.getOrNull()

    /** True when [s] is impossible for this job (far beyond the job's day). */
    fun future(s: String, day: LocalDate?): Boolean {
        // An unparsable string is never called future, so callers keep it.
        val d = BatteryForecast.parseDate(s) ?: return false
        // Without a readable job day the check runs against today. With a job on 2024-03-10, any
        // date after 2024-04-10 counts as future.
        return d.isAfter((day ?: LocalDate.now()).plusMonths(AHEAD_MONTHS))
    }

    /** True when [installed] lies more than three months after [before],
     *  i.e. it belongs to a newer battery set. False when either can't be
     *  parsed. */
    fun newerSet(installed: String, before: String): Boolean {
        val a = BatteryForecast.parseDate(installed) ?: return false
        val b = BatteryForecast.parseDate(before) ?: return false
        // Strictly more than three months: 2024-05-01 against 2024-02-01 is not a newer set,
        // 2024-05-02 is.
        return a.isAfter(b.plusMonths(SET_MONTHS))
    }

    /** The newer of two code strings that exist and aren't future; blank when
     *  neither qualifies. Tie or unparsable → first. */
    fun later(first: String, second: String, day: LocalDate?): String {
        val ok = listOf(first, second).filter { it.isNotBlank() && !future(it, day) }
        // With one or no usable string there is nothing to compare, and the survivor wins even
        // when unparsable.
        if (ok.size < 2) return ok.firstOrNull() ?: ""
        val a = BatteryForecast.parseDate(first) ?: return first
        val b = BatteryForecast.parseDate(second) ?: return first
        // Ties go to the first string.
        return if (b.isAfter(a)) second else first
    }

    /** MM/YYYY from an installed date, blank when unusable or out of range. */
    fun month(s: String, day: LocalDate?): String {
        // The future check comes first, so an out-of-range date yields blank even though it
        // parses.
        if (future(s, day)) return ""
        val d = BatteryForecast.parseDate(s) ?: return ""
        return "%02d/%d".format(d.monthValue, d.year)
    }

    /** The date code to print for the job's batteries: the battery tab's own
     *  code when it is usable, otherwise the month of the installed date. */
    fun printedCode(v: Visit): String {
        val b = v.unit.battery
        val code = b.dateCode.trim()
        val day = day(v)
        // A code that parses to a future date is dropped, but one that doesn't parse is kept as
        // typed.
        if (code.isNotBlank() && !future(code, day)) return code
        // Without a code, only a new-battery job derives one from the installed date.
        if (code.isBlank() && !JobType.of(v).newBatteries) return ""
        return month(b.installedOn, day)
    }

    /** The installed date that actually prints and travels; blank when it
     *  lies too far in the future. */
    fun printedInstalled(v: Visit): String {
        val installedOn = v.unit.battery.installedOn
        return installedOn.takeIf { !future(it, day(v)) }.orEmpty()
    }
}

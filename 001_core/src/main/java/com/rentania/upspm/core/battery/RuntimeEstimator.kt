package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.NarrativeReadings
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The estimated battery runtime of a visit, and where it came from.
 *
 * In order: a runtime read off the UPS display today; a timed discharge test (this visit's
 * or an earlier one) scaled to today's load; else a model of the battery: the output load
 * plus the UPS's own losses ([RuntimeSettings]), shared over every cell of the set and
 * read off the battery's discharge curve ([BatteryModels.rating]), with the set's capacity
 * lowered for its age.
 */
object RuntimeEstimator {

    /** An estimate: [text] as the report prints it, [source] "display", "test" or "model", and what it rests on. */
    data class Estimate(val text: String, val source: String, val basis: String = "")

    /** Runtime falls with the load as load to this power (fitted over the 15–60 minute ratings). */
    const val PEUKERT = 1.34

    /** Watts per cell at 15 minutes for each amp-hour, when only the capacity is known. */
    const val WATTS_PER_AMP_HOUR = 3.8

    /** Power factor used to turn a kVA figure into kW. */
    const val POWER_FACTOR = 0.9

    /** What the estimate is made from, gathered once. */
    internal class Inputs(
        val displayMinutes: Double?,
        val loadKw: Double?,
        val loadPercent: Double?,
        val ratedKw: Double?,
        val rating: BatteryModels.Rating?,
        val blocks: Int,
        val capacity: Double,
    )

    fun fromVisit(
        v: Visit,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        history: List<Visit> = emptyList(),
    ): Estimate? {
        val s = profile.runtime
        val inp = inputs(v, profile)

        /**
         * A display reading wins over any test or model.
         */
        inp.displayMinutes?.let { d ->
            // A display pinned at its ceiling only says the runtime is longer than that.
            return if (kotlin.math.abs(d - s.limitMinutes) <= s.limitToleranceMinutes)
                Estimate("over ${format(s.limitMinutes)}", "display", "the UPS display, at its limit")
            else Estimate(format(d), "display", "the UPS display")
        }

        val model = modelMinutes(v, inp, profile)
        val test = testMinutes(v, inp, history, s)
        val pick = when {
            // The test is used alone, or when it lies within checkRatio of the model. When they
            // disagree the model is used.
            test != null && (model == null || within(test.first, model.first, s.checkRatio)) -> test to "test"
            model != null -> model to "model"
            else -> return null
        }
        val (minutes, basis) = pick.first
        /**
         * A figure beyond longestMinutes gives no estimate at all, not a capped one.
         */
        if (minutes > s.longestMinutes) return null
        val text = if (minutes > s.limitMinutes) "over ${format(s.limitMinutes)}" else format(minutes)
        return Estimate(text, pick.second, basis)
    }

    /** The model figure in minutes with its basis, or null when something it needs is missing. */
    private fun modelMinutes(v: Visit, inp: Inputs, profile: AssessmentProfile): Pair<Double, String>? {
        val s = profile.runtime
        val load = inp.loadKw?.takeIf { it > 0 } ?: return null
        val rating = inp.rating ?: return null
        if (inp.blocks <= 0) return null
        // The UPS's own losses, as a share of its rating, grow with the load.
        val rated = inp.ratedKw?.takeIf { it > 0 } ?: (inp.loadPercent?.takeIf { it > 0 }?.let { load * 100 / it }) ?: load
        val x = load / rated
        val unitText = listOf(v.unit.make, v.unit.series, v.unit.model, v.unit.parameterLayout).joinToString(" ").squash()
        // Matching compares letters and digits only, ignoring case. An empty match is skipped,
        // since it would match every unit.
        val lossFactor = s.unitLosses.firstOrNull { it.match.squash().let { m -> m.isNotEmpty() && m in unitText } }?.factor ?: 1.0
        val loss = rated * (s.noLoadLoss + s.linearLoss * x + s.squareLoss * x * x) * lossFactor
        // Two volts per cell: forty 12 V blocks give 240 cells.
        val cells = inp.blocks * (rating.volts / 2.0)
        if (cells <= 0) return null
        // Dividing by capacity asks more of each cell in an aged set. For example (10 + 1) kW ×
        // 1000 / 240 / 0.8 ≈ 57.3 W.
        val perCell = (load + loss) * 1000.0 / cells / inp.capacity
        val minutes = curveMinutes(rating, perCell) ?: return null
        val basis = "%s %s, %.1f kW load, %d batteries, %.0f%% capacity".format(
            Locale.US, v.unit.battery.model.trim(), rating.basis, load, inp.blocks, inp.capacity * 100)
        return minutes to basis
    }

    /** The minutes a cell lasts at [watts] on the rating's curve, or from its 15-minute figure. */
    private fun curveMinutes(r: BatteryModels.Rating, watts: Double): Double? {
        if (watts <= 0) return null
        val pts = r.discharge.filter { it.minutes > 0 && it.wattsPerCell > 0 }.sortedBy { it.minutes }
        if (pts.size >= 2) {
            // Straight lines between the points on log-log scales, extended from the end pairs.
            val i = (0 until pts.size - 1).firstOrNull { watts >= pts[it + 1].wattsPerCell } ?: (pts.size - 2)
            val a = pts[i]
            val b = pts[i + 1]
            val slope = (ln(b.minutes) - ln(a.minutes)) / (ln(b.wattsPerCell) - ln(a.wattsPerCell))
            // Two points with the same watts would divide by zero.
            if (slope.isNaN() || slope.isInfinite()) return null
            return exp(ln(a.minutes) + slope * (ln(watts) - ln(a.wattsPerCell)))
        }
        // Fallbacks in order: the 15-minute figure, one curve point moved to 15 minutes by
        // PEUKERT, then amp-hours × 3.8.
        val w15 = r.wattsPerCellAt15Min ?: pts.firstOrNull()?.let { p -> p.wattsPerCell * (p.minutes / 15.0).pow(1 / PEUKERT) }
            ?: r.ampHours?.let { it * WATTS_PER_AMP_HOUR }
            ?: return null
        // For example 200 W at 15 minutes and a 100 W load give 15 × 2^1.34 ≈ 38 minutes.
        return 15.0 * (w15 / watts).pow(PEUKERT)
    }

    /** A timed discharge, the latest of this visit's and the earlier ones', scaled to today's load. */
    private fun testMinutes(v: Visit, inp: Inputs, history: List<Visit>, s: RuntimeSettings): Pair<Double, String>? {
        // This visit counts, along with the same unit's other visits, each taken once by id.
        val tests = (listOf(v) + history.filter { it.unitId == v.unitId && it.id != v.id })
            .filter { it.batteryTest.method == "runtime" && (it.batteryTest.durationMinutes ?: 0.0) > 0 }
        val t = tests.maxByOrNull { it.startedAt } ?: return null
        val rec = t.batteryTest
        val minutes = rec.durationMinutes ?: return null
        val testLoad = rec.loadPercent?.takeIf { it > 0 }
        val today = inp.loadPercent?.takeIf { it > 0 }
        val scaled = when {
            // A test with no loads to scale by is used only when it is this visit's own.
            testLoad == null || today == null -> if (t === v) minutes else return null
            // Loads too far apart make the scaling a guess.
            maxOf(testLoad, today) / minOf(testLoad, today) > s.limitLoadRatio -> return null
            else -> minutes * (testLoad / today).pow(PEUKERT)
        }
        // The first ten characters of startedAt are taken as the test's date.
        val basis = "the runtime test of ${t.startedAt.take(10)}" +
            (testLoad?.let { " at %.0f%% load".format(Locale.US, it) } ?: "")
        return scaled to basis
    }

    private fun within(a: Double, b: Double, ratio: Double) = maxOf(a, b) / minOf(a, b) <= ratio

    /** What the estimate needs, read off the visit. */
    internal fun inputs(v: Visit, profile: AssessmentProfile): Inputs {
        val layout = v.unit.parameterLayout
        val read = v.parameters.mapNotNull { (id, raw) ->
            val kind = NarrativeReadings.kind(layout, id) ?: return@mapNotNull null
            // The first number in the text, with a comma read as the decimal point, so "12,5 kW"
            // gives 12.5.
            val value = Regex("""-?\d+(?:\.\d+)?""").find(raw.replace(',', '.'))?.value?.toDoubleOrNull()
                ?: return@mapNotNull null
            Triple(kind, value, raw)
        }
        fun out(q: NarrativeReadings.Q) = read.filter { it.first.first == NarrativeReadings.Side.OUTPUT && it.first.second == q }
        // The runtime is parsed from the raw text rather than the first number, so "1:10" gives 70
        // and not 1.
        val display = read.firstOrNull { it.first.second == NarrativeReadings.Q.RUNTIME }
            ?.let { parseMinutes(it.third) }?.takeIf { it > 0 }
        // Negative percents are dropped, and the phases are averaged.
        val percent = out(NarrativeReadings.Q.LOAD).map { it.second }.filter { it >= 0 }.takeIf { it.isNotEmpty() }?.average()
        val ratedKw = v.unit.kw?.takeIf { it > 0 } ?: v.unit.kva?.takeIf { it > 0 }?.let { it * POWER_FACTOR }
        // Load in order: total kW, then the sum of phase kW, then the percent of the rating, then
        // the sum of kVA × 0.9.
        val kw = out(NarrativeReadings.Q.KW_TOTAL).firstOrNull()?.second
            ?: out(NarrativeReadings.Q.KW).takeIf { it.isNotEmpty() }?.sumOf { it.second }
            ?: percent?.let { p -> ratedKw?.let { it * p / 100 } }
            ?: out(NarrativeReadings.Q.KVA).takeIf { it.isNotEmpty() }?.sumOf { it.second }?.let { it * POWER_FACTOR }
        val b = v.unit.battery
        val blocks = b.totalQuantity.takeIf { it > 0 }
            ?: (b.strings * b.jarsPerString).takeIf { it > 0 }
            ?: v.stringTests.sumOf { it.jars.size }
        // A profile written for this UPS model comes first, then the battery's own model.
        val upsName = listOf(v.unit.make, v.unit.series, v.unit.model).joinToString(" ").trim()
        val rating = profile.modelFor(upsName)?.let { BatteryModels.rating(upsName, profile) }
            ?: BatteryModels.rating(listOf(b.make, b.model).joinToString(" ").trim(), profile)
            ?: BatteryModels.rating(b.model, profile)
            ?: b.ampHours?.takeIf { it > 0 }?.let {
                // Block voltage comes from the model name, then the nominal voltage, then 12 V.
                BatteryModels.Rating(null, it, BatteryModels.voltsFromName(b.model) ?: b.nominalVolts.takeIf { n -> n > 0 } ?: 12.0, "record")
            }
        return Inputs(display, kw, percent, ratedKw, rating, blocks, capacity(v, profile))
    }

    /** The set's share of its new capacity: lower with age, down to the floor. */
    private fun capacity(v: Visit, profile: AssessmentProfile): Double {
        val s = profile.runtime
        val installed = BatteryForecast.parseDate(v.unit.battery.installedOn)
            ?: BatteryForecast.parseDate(v.unit.battery.dateCode)
            ?: return s.unknownAgeCapacity
        val day = BatteryForecast.parseDate(v.startedAt) ?: LocalDate.now()
        // An installation date after the visit counts as age zero.
        val years = ChronoUnit.DAYS.between(installed, day).coerceAtLeast(0) / 365.25
        val life = profile.serviceLifeYears.takeIf { it > 0 } ?: return s.unknownAgeCapacity
        // Capacity falls in a straight line with age. For example 1.0 new, 0.8 at end of life, and
        // 5 of 10 years give 0.9, never below the floor.
        return maxOf(s.capacityFloor, s.newCapacity - (s.newCapacity - s.endOfLifeCapacity) * years / life)
    }

    /** Minutes as the report writes them: "37 min", "1h 10min", "2h". */
    fun format(minutes: Double): String {
        // Rounding comes first, so 59.6 minutes prints "1h".
        val m = minutes.roundToInt()
        if (m < 60) return "$m min"
        val h = m / 60
        val r = m % 60
        return if (r == 0) "${h}h" else "${h}h ${r}min"
    }

    private val ABOUT = Regex("""^(?:about|approx(?:imately|\.)?|around|roughly|circa|ca\.|~)\s*""", RegexOption.IGNORE_CASE)

    /** A leading "about", "approx." or "~ " becomes "~": "about 40 min" gives "~40 min". */
    fun tilde(s: String): String {
        val m = ABOUT.find(s) ?: return s
        val rest = s.substring(m.range.last + 1)
        // A bare "about" with nothing after it is left as written.
        return if (rest.isEmpty()) s else "~$rest"
    }

    /** The stored runtime in report form: trimmed, with "about" written as "~". */
    fun printed(raw: String): String = tilde(raw.trim())

    /**
     * Minutes in a runtime text: "1h 10min" and "1:10" give 70, "45 min" and "45" give 45,
     * "1.5 hours" gives 90. A leading "~", "about" or "over" is passed over; null when no
     * figure is found.
     */
    fun parseMinutes(s: String): Double? {
        val t = s.lowercase(Locale.ROOT).replace(',', '.')
        // Colon form is tried first so "1:10" is not read as 1.
        Regex("""(\d+):(\d{2})\b""").find(t)?.let { m ->
            return m.groupValues[1].toDouble() * 60 + m.groupValues[2].toDouble()
        }
        // The unit letter must end the word, so "45 max" is not read as minutes.
        val h = Regex("""(\d+(?:\.\d+)?)\s*(?:hours?|hrs?|h)(?![a-z])""").find(t)?.groupValues?.get(1)?.toDouble()
        val m = Regex("""(\d+(?:\.\d+)?)\s*(?:minutes?|mins?|m)(?![a-z])""").find(t)?.groupValues?.get(1)?.toDouble()
        // "1h 10min" adds to 70, and "1.5 hours" gives 90.
        if (h != null || m != null) return (h ?: 0.0) * 60 + (m ?: 0.0)
        // A bare number is taken as minutes.
        return Regex("""\d+(?:\.\d+)?""").find(t)?.value?.toDouble()
    }

    private fun String.squash() = lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
}

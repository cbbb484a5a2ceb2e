package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Detects a reading's battery span from its own data.
 *
 * Lithium strings and unknown block voltages are always single-battery blocks. Otherwise
 * the median jar voltage is matched against N x float voltage per block; the span N is
 * accepted only when the median and at least [AGREE_SHARE] of the jars fit it. When the
 * median jar resistance stays below reference x sqrt(N), one jar reading is placed against
 * one reference; otherwise the reference is scaled by N.
 */
object ReadingSpans {

    /** Float voltage as a share of nominal (13.5 V on a 12 V block). */
    const val FLOAT_PER_NOMINAL = 1.125
    /** A jar is consistent with a span N if its volts / (N x block volts) lies in this band. */
    const val BAND_LOW = 1.05
    /**
     * With a 12 V block and N = 2, this accepts jars from 25.2 V to 28.8 V.
     */
    const val BAND_HIGH = 1.2
    /** Share of jars that must fit the same span N for the reading to be treated as N series batteries. */
    const val AGREE_SHARE = 0.75
    /**
     * This sets the upper bound on N. Lines that would round higher fall back to a single block.
     */
    const val MAX_BATTERIES = 4

    /**
     * The block voltage from the battery model name, falling back to nominalVolts, then 12 V.
     */
    fun blockVolts(b: BatterySystem): Double =
        BatteryModels.voltsFromName(b.model)
            ?: b.nominalVolts.takeIf { it > 0 }
            ?: 12.0

    /** True when the recorded chemistry or the make/model names a lithium battery. */
    fun lithiumByRecord(b: BatterySystem): Boolean =
        b.chemistry.trim().lowercase(Locale.ROOT).startsWith("li") ||
            BatteryChemistry.LITHIUM_MODEL.containsMatchIn(listOf(b.make, b.model).joinToString(" "))

    /**
     * The span you would log this reading as, and the block volts. Lithium blocks are
     * always treated as single batteries.
     */
    fun detect(t: StringTest, blockVolts: Double, lithium: Boolean = false): ReadingSpan {
        // For example, 28 V across two 12 V blocks gives 28 / 24 = 1.17, which is inside the band.
        fun fits(n: Int, v: Double): Boolean {
            val ratio = v / (n * blockVolts)
            return ratio in BAND_LOW..BAND_HIGH
        }

        val single = ReadingSpan(1, 1, blockVolts)
        // A zero or negative block voltage would make the ratio in fits meaningless, so it returns
        // single early.
        if (lithium || blockVolts <= 0) return single
        // Only jars that are not suspected open and carry a usable voltage and resistance.
        val open = t.suspectJars().toSet()
        // Jars under 1 V or with no resistance are left out so they cannot pull down either
        // median.
        val read = t.jars.filter { it.jar !in open && it.voltage >= 1.0 && it.impedanceMilliOhm > 0 }
        if (read.isEmpty()) return single
        val volts = median(read.map { it.voltage })
        // Rounds the median to the nearest whole span, e.g. a 27.4 V median on a 12 V block gives
        // 27.4 / 13.5 = 2.03, so N = 2.
        val N = (volts / (blockVolts * FLOAT_PER_NOMINAL)).roundToInt()
        // A span of 1, or one above MAX_BATTERIES, is treated as a single block.
        if (N !in 2..MAX_BATTERIES) return single
        // The N must actually fit the reading's volts: the median and [AGREE_SHARE] of the
        // jars must sit near N x float, or it is a single battery.
        if (!fits(N, volts)) return single
        // With 8 usable jars, at least 6 must fit N, because 0.75 x 8 = 6.
        if (read.count { fits(N, it.voltage) } < AGREE_SHARE * read.size) return single
        // A median resistance below reference x sqrt(N) means one reading covers one reference.
        val ref = t.referenceImpedanceMilliOhm
        // With no reference, covered is false, so the reference factor falls back to N.
        val covered = ref > 0 && median(read.map { it.impedanceMilliOhm }) / ref < sqrt(N.toDouble())
        return ReadingSpan(N, if (covered) 1 else N, blockVolts)
    }

    /** Convenience: detect from a visit's battery. */
    fun of(visit: Visit, t: StringTest, lithium: Boolean? = null): ReadingSpan =
        detect(t, blockVolts(visit.unit.battery), lithium ?: BatteryChemistry.detect(visit).lithium)

    /** Spans for every string on a visit. */
    fun forVisit(visit: Visit, lithium: Boolean? = null): Map<String, ReadingSpan> {
        // Chemistry is detected once here, then passed to every string on the visit.
        val li = lithium ?: BatteryChemistry.detect(visit).lithium
        return visit.stringTests.associate { it.label to of(visit, it, li) }
    }

    /** Name a span in plain language for hints ("no", "two", "three"...). */
    fun word(n: Int): String = listOf("no", "one", "two", "three", "four", "five",
        "six", "seven", "eight", "nine", "ten").getOrNull(n) ?: n.toString()

    /** "twice"/"three times". */
    fun times(n: Int): String = if (n == 2) "twice" else "${word(n)} times"

    /**
     * On an empty list this throws, so callers must check for an empty list first.
     */
    private fun median(xs: List<Double>): Double {
        val s = xs.sorted()
        return if (s.size % 2 == 1) s[s.size / 2]
        else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
    }
}

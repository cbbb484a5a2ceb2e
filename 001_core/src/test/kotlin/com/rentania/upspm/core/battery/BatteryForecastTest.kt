package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BatteryForecastTest {

    private val today = LocalDate.of(2026, 3, 1)

    /** Four yearly visits of one 8-jar string (4 mOhm reference), the jars rising by [rate] x 8% a year. */
    private fun unit(rate: Double, installed: String = "", hotJar: Boolean = true, room: Double? = null,
                     level: (Int) -> Double = { i -> 4.0 * (1 + 0.08 * rate * i) }): List<Visit> = (0..3).map { i ->
        Visit(
            id = "v$i", unitId = "u-1", startedAt = "${2023 + i}-03-01T09:00", roomTemperatureC = room,
            unit = UpsUnit("u-1", battery = BatterySystem(make = "Enersys", model = "HX300", installedOn = installed)),
            stringTests = listOf(StringTest("1", 1, referenceImpedanceMilliOhm = 4.0, jars = (1..8).map { j ->
                JarResult(j, if (hotJar && i == 3 && j == 3) 6.4 else level(i) + 0.05 * j, 13.5)
            })),
        )
    }

    /**
     * Every forecast is made for the last visit, with the whole history.
     */
    private fun forecast(vs: List<Visit>) = BatteryForecast.forVisit(vs.last(), vs, today)

    @Test
    fun `the trend follows the readings, the jar over the line is replaced now and a faster climb plans earlier`() {
        val slow = forecast(unit(1.0))
        val t = assertNotNull(slow.worstTrend)
        assertEquals(4, t.points)
        // The jar to replace now is left off the trend line: its top is jar 8, not jar 3's 6.4.
        assertEquals(listOf(4.4, 4.72, 5.04, 5.36), slow.points.map { it.trendMax }.map { Math.round(it * 100) / 100.0 })
        // 4.0 x 0.08 = 0.32 mOhm a year.
        assertEquals(0.32, t.maxSlopePerYear, 1e-3)
        // The ratio is rounded to two places before comparing; 6.4 / 4.0 = 1.6.
        assertEquals(listOf(BatteryForecast.ReplaceNow("1", 3, 1.6, 4.0)), slow.replaceNow.map { it.copy(ratio = Math.round(it.ratio * 100) / 100.0) })
        val fast = forecast(unit(1.5))
        val slowBy = assertNotNull(slow.planBy)
        val fastBy = assertNotNull(fast.planBy)
        assertTrue(fastBy.isBefore(slowBy), "$fastBy vs $slowBy")
        assertTrue(slowBy.isAfter(today) && slow.text.endsWith("Budget to replace the rest of the set by ${OutlookCurve.quarter(slowBy)}."), slow.text)
        assertTrue("Replace now: String 1 battery 3 at 1.60 times its reference." in slow.text, slow.text)
    }

    @Test
    fun `the service life caps the plan-by date and heat shortens it`() {
        val cool = forecast(unit(1.0, installed = "2022-06-01"))
        // Installed 2022-06-01 with a five-year life, so it ends 2027-06-01, ahead of the trend's
        // date.
        assertEquals(LocalDate.of(2027, 6, 1), cool.ageBasedEnd)
        assertEquals(cool.ageBasedEnd, cool.planBy)
        // 8.3 degrees over the rated 25 halve the five years.
        val hot = forecast(unit(1.0, installed = "2022-06-01", room = 33.3))
        assertEquals(0.5, hot.heatFactor, 1e-9)
        // Half of five years from 2022-06-01 ends before today, so the text says to budget now.
        assertEquals(LocalDate.of(2024, 11, 30), hot.planBy)
        assertTrue("Budget to replace the rest of the set now." in hot.text && "shortened for heat" in hot.text, hot.text)
    }

    @Test
    fun `a new set cuts the history and a flat string gives no date`() {
        // The whole string falls back at the third visit: only the last two tests make the trend.
        val renewed = forecast(unit(1.0, hotJar = false, level = { i -> if (i < 2) 5.6 + 0.1 * i else 4.0 + 0.2 * (i - 2) }))
        assertEquals(listOf(BatteryForecast.SetChange.DROP), renewed.setBreaks.map { it.why })
        assertEquals(2, renewed.previousSetPoints.size)
        assertEquals(2, renewed.worstTrend?.points)
        // Readings that hardly move (the same readings again would be a carried copy, one test).
        val flat = forecast(unit(0.0, hotJar = false, level = { i -> 4.0 + 0.01 * (i % 2) }))
        assertNull(flat.planBy)
        assertEquals(OutlookCurve.Kind.FLAT, OutlookCurve.of(flat)?.kind)
    }

    @Test
    fun `the outlook curve never falls and a single test is projected from its level`() {
        // 5.7 and 5.3 fall out of order and are pooled to their mean, 5.5.
        assertEquals(listOf(5.0, 5.5, 5.5, 6.0), BatteryForecast.isotonic(listOf(5.0, 5.7, 5.3, 6.0)))
        // The third visit alone, under a new unit id, has no history to trend.
        val one = BatteryForecast.forVisit(unit(1.0, hotJar = false)[2].copy(id = "solo", unitId = "u-2"), emptyList(), today)
        val o = assertNotNull(OutlookCurve.projected(one, "1"))
        // 5.04 mOhm is 1.26 x: batteries there took a median 13 months to the replace line.
        assertEquals(OutlookCurve.Kind.LEVEL, o.kind)
        assertTrue("at 1.26 times its reference, batteries at this level took about 13 months" in o.caption, o.caption)
        // The solo visit was on 2025-03-01, and 13 months later is 2026-04-01.
        assertEquals(LocalDate.of(2026, 4, 1), o.crossing)
        assertEquals(OutlookCurve.Kind.ONE_TEST, OutlookCurve.of(one)?.kind)
    }
}

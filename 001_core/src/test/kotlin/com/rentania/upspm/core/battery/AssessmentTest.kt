/*
 * Tests battery assessment: a JSON profile moving the warning and replace factors, lithium
 * detection and which clue decided it, runtime from the display, a runtime test or the battery
 * model table, and the block volts and amp-hours read from model names. The visits helper builds a
 * three-visit history in which jar 3 reads 6.4 mOhm at the last visit against a 4 mOhm reference,
 * which sits between a 1.4 warning factor and the default replace limit. The ups helper builds one
 * 40-battery visit whose runtime is derived from its parameters, its test record or its model.
 * Forecast text and outlook limits are checked as printed.
 */
package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.BatteryTestRecord
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AssessmentTest {

    /**
     * A fixed today keeps plan-by dates and ages the same on every run.
     */
    private val today = LocalDate.of(2026, 3, 1)

    /** Three yearly visits of one 8-jar string (4 mOhm reference); jar 3 reads 6.4 (1.6 x) at the last. */
    private fun visits(battery: BatterySystem = BatterySystem(make = "Enersys", model = "HX300"), volts: Double = 13.5) =
        (0..2).map { i ->
            Visit(
                id = "v$i", unitId = "u-1", startedAt = "${2024 + i}-03-01T09:00", unit = UpsUnit("u-1", battery = battery),
                stringTests = listOf(StringTest("1", 1, referenceImpedanceMilliOhm = 4.0, jars = (1..8).map { j ->
                    JarResult(j, if (i == 2 && j == 3) 6.4 else 4.0 * (1 + 0.08 * i) + 0.05 * j, volts)
                })),
            )
        }

    @Test
    fun `profile json moves the warning and replace limits`() {
        // Only the two factors are given, so the service life stays at its default of 5 years.
        val p = AssessmentProfile.parse("""{"warningFactor": 1.4, "replaceFactor": 1.7, "note": "site rule"}""")
        assertEquals(5.0, p.serviceLifeYears)
        // 6.4 / 4.0 = 1.6 is at or over 1.4 but under 1.7, so it is a warning here, while the
        // default profile already calls it replace.
        assertEquals(JarStatus.WARNING, p.thresholds(4.0).classify(6.4))
        assertEquals(JarStatus.REPLACE, AssessmentProfile.DEFAULT.thresholds(4.0).classify(6.4))
        val vs = visits()
        // Under the default profile jar 3 is the one battery to replace now; passing the profile
        // removes it.
        assertEquals(1, BatteryForecast.forVisit(vs.last(), vs, today).replaceNow.size)
        val f = BatteryForecast.forVisit(vs.last(), vs, today, p)
        assertTrue(f.replaceNow.isEmpty(), f.text)
        val o = OutlookCurve.of(f)!!
        // The outlook lines are the reference times each factor: 4.0 × 1.4 = 5.6 and 4.0 × 1.7 =
        // 6.8.
        assertEquals(5.6, o.warning, 1e-9)
        assertEquals(6.8, o.replace, 1e-9)
        // The forecast text prints the replace line to two decimals in mΩ.
        assertTrue("replacement line (6.80 mΩ)" in f.text, f.text)
    }

    @Test
    fun `lithium is told from the record, the model name or the module voltages`() {
        fun detect(b: BatterySystem, volts: Double = 13.5) = BatteryChemistry.detect(visits(b, volts).last())
        // A chemistry typed on the battery record decides lithium before any other clue.
        assertEquals(ChemistryDecision.Source.SETTING, detect(BatterySystem(chemistry = "Li-ion")).source)
        // A known lithium model name is found as lithium with its family, while the lead-acid
        // model name is not.
        val byName = detect(BatterySystem(model = "Samsung SDI ELPM152"))
        assertEquals(listOf(true, false), listOf(byName.lithium, detect(BatterySystem(model = "HX300")).lithium))
        assertEquals(LithiumFamily.SAMSUNG_SDI to ChemistryDecision.Source.MODEL, byName.family to byName.source)
        // An unknown model at 33.1 V per block is judged lithium by its voltage; the same model at
        // 13.5 V falls back to the default.
        val byVolts = detect(BatterySystem(model = "M-1000"), volts = 33.1)
        assertEquals(ChemistryDecision.Source.MODULE_VOLTAGE, byVolts.source)
        assertTrue(byVolts.lithium)
        assertEquals(ChemistryDecision.Source.DEFAULT, detect(BatterySystem(model = "M-1000")).source)
        // Only the oldest visit's notes mention lithium, and detect, given the history, still
        // finds it from report text.
        val noted = visits(BatterySystem(model = "M-1000")).let { vs -> listOf(vs[0].copy(serviceNotes = ServiceNotes(batteries = "Lithium modules checked"))) + vs.drop(1) }
        assertEquals(ChemistryDecision.Source.REPORT_TEXT, BatteryChemistry.detect(noted.last(), noted).source)
        // A lithium set: no lead-acid lines, no replace-now list, the lithium service life.
        val vs = visits(BatterySystem(model = "Samsung SDI ELPM152", installedOn = "2020-01-01"))
        // For lithium the forecast skips the lead-acid replace-now list and plans by service life
        // from install, here ten years.
        val f = BatteryForecast.forVisit(vs.last(), vs, today)
        assertTrue(f.lithium && f.replaceNow.isEmpty(), f.text)
        assertEquals(LocalDate.of(2030, 1, 1), f.planBy)
        assertTrue(f.text.startsWith("Lithium-ion (Samsung SDI) modules are checked with the maker's tool"), f.text)
        assertTrue(LithiumOutlook.impedanceRead(vs.last().stringTests))
        // withoutLines zeroes the reference so no replace or warning lines are drawn for lithium
        // strings.
        assertEquals(listOf(0.0), LithiumOutlook.withoutLines(vs.last().stringTests).map { it.referenceImpedanceMilliOhm })
    }

    /** A 100 kW unit with 40 HX300 batteries installed two years before the visit, at a 40 kW load. */
    private fun ups(parameters: Map<String, String>, model: String = "HX300", test: BatteryTestRecord = BatteryTestRecord()) = Visit(
        id = "r1", unitId = "u-1", startedAt = "2026-03-01T09:00", parameters = parameters, batteryTest = test,
        unit = UpsUnit("u-1", kw = 100.0, battery = BatterySystem(model = model, strings = 1, jarsPerString = 40, installedOn = "2024-03-01")),
    )

    @Test
    fun `runtime comes from the display, a runtime test or the battery model, with its source`() {
        // The model estimate needs an output kW; the percent is what a runtime test is scaled to.
        val load = mapOf("out_kw" to "40", "out_load_percent" to "40")
        // A runtime read off the display is used as shown and tagged as display.
        val display = RuntimeEstimator.fromVisit(ups(load + ("batt_runtime" to "45 min")))!!
        assertEquals("45 min" to "display", display.text to display.source)
        // A bare number is taken as minutes, and 299 prints as over 5h.
        assertEquals("over 5h", RuntimeEstimator.fromVisit(ups(mapOf("batt_runtime" to "299")))!!.text)
        // 44.56 kW with the unit's losses over 240 cells at 96% capacity: 193 W a cell, 26 minutes on the HX300 curve.
        val model = RuntimeEstimator.fromVisit(ups(load))!!
        assertEquals("26 min" to "model", model.text to model.source)
        assertEquals("HX300 table, 40.0 kW load, 40 batteries, 96% capacity", model.basis)
        // A 30-minute test at 50% load, scaled to today's 40%.
        val test = BatteryTestRecord(method = "runtime", durationMinutes = 30.0, loadPercent = 50.0)
        // With the model blank there is no table, so the timed test, scaled from its 50% load to
        // today's 40%, gives the estimate.
        val timed = RuntimeEstimator.fromVisit(ups(load, model = "", test = test))!!
        assertEquals("40 min" to "test", timed.text to timed.source)
        // No model, no kW and no test record leave nothing to estimate from.
        assertNull(RuntimeEstimator.fromVisit(ups(mapOf("out_load_percent" to "40"), model = "")))
        assertEquals("Needs a battery model with a known rating", RuntimeAuto.needs(ups(load, model = "")))
        // The edit keeps a typed runtime and re-derives any other.
        val typed = ups(load).copy(estimatedRuntime = "about 20 min")
        // With no earlier estimate, the typed runtime counts as the technician's own and the visit
        // comes back unchanged.
        assertEquals(typed, RuntimeAuto.refresh(typed, previousEstimate = null, carryForward = emptyList()))
        // When the runtime equals the previous estimate it was derived, so refresh replaces it
        // with the model figure and its source.
        val carried = RuntimeAuto.refresh(typed, previousEstimate = "about 20 min", carryForward = emptyList())
        assertEquals("26 min" to "model", carried.estimatedRuntime to carried.runtimeSource)
        assertEquals("Estimated from the battery model: ${model.basis}", RuntimeAuto.sourceLine(carried, null))
        // Leading spaces are dropped and about becomes a tilde.
        assertEquals("~20 min", RuntimeEstimator.printed(" about 20 min"))
        // 1 hour and 10 minutes parse to 70 minutes.
        assertEquals(70.0, RuntimeEstimator.parseMinutes("1h 10min"))
    }

    @Test
    fun `block volts and amp-hours are read from a name with the next figure right after them`() {
        // The figure just before V is the block voltage, even with amp-hours right after it.
        assertEquals(6.0, BatteryModels.voltsFromName("6V200AH"))
        assertEquals(12.0, BatteryModels.voltsFromName("12V100"))
        // The figure before AH is read even with a watt rating right after it.
        assertEquals(25.0, BatteryModels.ampHoursFromName("12V25AH540W/CELL"))
    }
}

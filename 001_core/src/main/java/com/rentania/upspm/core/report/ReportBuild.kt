package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.battery.ChemistryDecision
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitDay
import com.rentania.upspm.core.visit.WorkOrderTime
import java.io.File
import java.time.LocalDate

/**
 * The DOCX bytes for one visit, with the localized template's setup outcome.
 */
object ReportBuild {

    /**
     * The report's bytes plus the outcome of substituting the work-order address into the template
     * ([com.rentania.upspm.core.report.ReportSetup.Outcome]).
     */
    class Built(val docx: ByteArray, val setup: ReportSetup.Outcome)

    /**
     * @param profile the assessment profile for the Outlook chart; defaults to the generic profile.
     * @param today anchor for the Outlook chart (see [OutlookChart]); defaults to
     *   [VisitDay.of] of the visit's resolved start.
     */
    fun docx(
        generator: ReportGenerator,
        v: Visit,
        photos: Map<String, ReportGenerator.ReportImage>,
        dir: File,
        history: List<Visit>,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        today: LocalDate = VisitDay.of(WorkOrderTime.resolved(v, history)),
        chemistry: ChemistryDecision = BatteryChemistry.detect(v, history),
        sources: ReportSetup.Sources? = ReportSetup.Sources.near(dir, v, history),
    ): ByteArray = build(generator, v, photos, dir, history, profile, today, chemistry, sources).docx

    /**
     * Builds the report and keeps the template setup outcome alongside the bytes. The defaults
     * mirror those of docx, so both entry points resolve the same day, chemistry and sources when
     * omitted.
     */
    fun build(
        generator: ReportGenerator,
        v: Visit,
        photos: Map<String, ReportGenerator.ReportImage>,
        dir: File,
        history: List<Visit>,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        today: LocalDate = VisitDay.of(WorkOrderTime.resolved(v, history)),
        chemistry: ChemistryDecision = BatteryChemistry.detect(v, history),
        sources: ReportSetup.Sources? = ReportSetup.Sources.near(dir, v, history),
    ): Built {
        // The resolved work-order time is computed again here rather than taken from today, so a
        // caller-supplied today changes only the Outlook chart, not the dated visit.
        val dated = ReportSetup.withAddress(WorkOrderTime.resolved(v, history), sources)
        // The template is localized with the work-order address when it is requested; the outcome
        // is captured so callers that only receive bytes can surface it.
        var setup: ReportSetup.Outcome = ReportSetup.outcome(sources)
        // The callback runs while the generator reads its template, so setup is reassigned there.
        // If the template is never requested, the pre-computed outcome from sources is kept.
        val gen = generator.onTemplate { t ->
            val (localized, outcome) = ReportSetup.template(t, dated, sources)
            setup = outcome
            localized
        }
        val images = GenerexSection.load(dir, v)
        // Any exception from the chart computation becomes null, and the report is generated
        // without an Outlook section rather than failing.
        val data = runCatching { OutlookChart.data(v, history, today, profile) }.getOrNull() // a failing chart computation omits the chart
        val docx = gen.generate(dated, photos, generex = images, chemistry = chemistry, outlook = data, history = history)
        return Built(docx, setup)
    }
}

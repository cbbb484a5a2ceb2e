package com.rentania.upspm.core.home

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.OutlookCurve
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.report.OhmeeReport
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate

object WebEdit {
    // Builds the outlook view for a visit from its battery forecast.
    fun outlook(
        v: Visit,
        history: List<Visit>,
        profile: AssessmentProfile,
        today: LocalDate,
    ): OutlookView {
        // A forecast that throws or has blank text counts as no forecast, so the view falls back
        // to an empty state instead of failing.
        val forecast = runCatching { BatteryForecast.forVisit(v, history, today, profile) }.getOrNull()
            ?.takeIf { it.text.isNotBlank() }
        val lithium = ReadingSpans.lithiumByRecord(v.unit.battery)
        val views = WebVisit.strings(v, profile)
        val (warn, warnSub) = outlookLine(views.map { it.warning })
        val (rep, repSub) = outlookLine(views.map { it.replace })
        val total = views.sumOf { it.jars.size }
        val base = OutlookView(
            saved = v.outlookInReport,
            lithium = lithium,
            warnings = "${views.sumOf { it.warnings + it.replaces }} / $total",
            replacements = "${views.sumOf { it.replaces }} / $total",
            warn = warn, warnSub = warnSub, replace = rep, replaceSub = repSub,
        )
        if (forecast == null) {
            // The message depends on whether any strings were tested at all.
            return base.copy(emptyState = if (v.stringTests.isEmpty())
                "The outlook is worked out from the strings' readings. Read the tester, pull from Generex or type a string on Battery testing."
            else
                "Not enough on file to date the replacement yet. Sync downloads the unit's full test history so the trend has every visit.")
        }
        val (budgetValue, budgetBasis) = OhmeeReport.budgetBy(forecast, today)
        // RED when the plan-by date is within 12 months, AMBER within 36,
        // GREEN beyond that or when there is no date.
        val urgency = forecast.planBy?.let {
            when {
                // The bounds are inclusive, so a plan-by date exactly 12 months away is RED.
                it <= today.plusMonths(12) -> "RED"
                it <= today.plusMonths(36) -> "AMBER"
                else -> "GREEN"
            }
        } ?: "GREEN"
        val now = forecast.replaceNow.map {
            // Batteries are named by their number when it is known.
            val battery = if (it.battery > 0) "String ${it.label} battery ${it.battery}"
                else "the failed battery in String ${it.label}"
            OutlookNotice("Replace $battery now",
                "%.2f times its %.2f m\u03A9 reference".format(java.util.Locale.US, it.ratio, it.reference))
        }
        // Lithium records get no charts, sparklines or evidence lines.
        if (lithium) return base.copy(replaceNow = now, budgetValue = budgetValue,
            budgetBasis = budgetBasis, urgency = urgency,
            correlatedText = forecast.text)
        val subject = OutlookCurve.subject(forecast)
        // A single-test subject is charted only when it has a reference and
        // something to project from.
        val oneTest = subject?.let { s ->
            OutlookCurve.projected(forecast, s)?.takeIf {
                it.points.size == 1 && it.reference > 0 &&
                    (it.curve != null || it.kind != OutlookCurve.Kind.ONE_TEST)
            }?.label
        }
        // The subject string's chart comes first.
        val charted = (forecast.trends.filter { it.points >= 2 }.map { it.label } +
            listOfNotNull(oneTest))
            .distinct()
            .sortedByDescending { it == subject }
        val charts = charted.mapNotNull { label ->
            val o = OutlookCurve.projected(forecast, label) ?: return@mapNotNull null
            val svg = OhmeeReport.outlookChart(forecast, label, 640, 300,
                today) ?: return@mapNotNull null
            val years = java.time.temporal.ChronoUnit.DAYS
                .between(o.first, o.last) / 365.25
            OutlookChart(label, label == subject, svg,
                (if (o.points.size >= 2)
                    "%d tests over %.1f years. ".format(java.util.Locale.US, o.points.size, years)
                else "") +
                    o.caption +
                    " Warning %.2f, replace %.2f m\u03A9.".format(java.util.Locale.US,
                        o.warning, o.replace))
        }
        val sparks = v.stringTests.mapIndexedNotNull { i, t ->
            val label = ('A' + i.coerceIn(0, 25)).toString()
            if (label in charted) null else OutlookSpark(
                label = t.label,
                points = forecast.points.filter { it.label == label }.map {
                    "%s: %.2f m\u03A9".format(java.util.Locale.US,
                        com.rentania.upspm.core.report.ReportTokens.formatDate(it.date.toString()), it.max)
                },
            )
        }
        val evidence = forecast.trends.map {
            "String %s: highest battery %.2f \u2192 %.2f m\u03A9 over %d tests spanning %.1f years, rising %.2f m\u03A9 a year (fit R\u00B2 %.2f)"
                .format(java.util.Locale.US, it.label, it.first.max, it.last.max,
                    it.points, it.spanYears, it.maxSlopePerYear, it.r2)
        }
        val previous = if (forecast.previousSetPoints.isNotEmpty())
            "${forecast.previousSetPoints.map { it.date }.distinct().size} earlier test(s) belong to batteries that were replaced and are not used." else ""
        return base.copy(replaceNow = now, budgetValue = budgetValue,
            budgetBasis = budgetBasis, urgency = urgency, charts = charts,
            sparklines = sparks, correlatedText = forecast.text,
            evidence = evidence, previousSetNote = previous)
    }

}

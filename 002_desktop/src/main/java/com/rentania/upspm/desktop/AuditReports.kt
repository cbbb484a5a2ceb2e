package com.rentania.upspm.desktop

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.report.GenerexSection
import com.rentania.upspm.core.report.OutlookChart
import com.rentania.upspm.core.report.ReportCheck
import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.io.File
import java.io.PrintStream
import java.time.LocalDate
import javax.imageio.ImageIO

/**
 * Batch-renders a report for each visit and runs ReportCheck over it.
 *
 * The default is the tablet fleet; --all walks every visit. Imported visits and work orders
 * are not tablet visits. --visit picks a single visit, --limit caps how many are checked,
 * and --red prints only visits and findings that are red.
 */
object AuditReports {

    class Options(
        val all: Boolean = false,
        val only: String? = null,
        val limit: Int = Integer.MAX_VALUE,
        val quiet: Boolean = false,
    )

    class Tally(
        var visits: Int = 0,
        var clean: Int = 0,
        var red: Int = 0,
        var amber: Int = 0,
        var failed: Int = 0,
        val byCheck: MutableMap<String, IntArray> = sortedMapOf(), // check → [red, amber]
    )

    fun run(
        store: FileStore,
        profile: AssessmentProfile,
        opt: Options,
        out: PrintStream = System.out,
    ): Tally {
        val all = store.listVisits()
        val visits = all
            .filter { opt.all || isTablet(it) }
            .let { v -> opt.only?.let { id -> v.filter { it.id == id } } ?: v }
            .sortedBy { it.startedAt }
            .take(opt.limit)

        /**
         * Grouping runs over every listed visit, not the filtered ones, so history includes
         * imports and work orders even when only tablet visits are checked.
         */
        val byUnit = all.groupBy { it.unitId }
        val t = Tally()

        for (v in visits) {
            t.visits++
            runCatching { check(store, v, byUnit[v.unitId].orEmpty(), profile) }
                .onFailure {
                    // A visit that throws is counted as failed, and the batch moves on to the next
                    // visit.
                    t.failed++
                    out.println("${v.id}  FAILED  ${it.javaClass.simpleName}: ${it.message}")
                }.onSuccess { r ->
                    if (r.passed) t.clean++
                    if (r.red.isNotEmpty()) t.red++ else if (r.amber.isNotEmpty()) t.amber++
                    for (f in r.findings) t.byCheck.getOrPut(f.check) { IntArray(2) }[f.severity.ordinal]++
                    if (!opt.quiet || r.red.isNotEmpty()) for (f in r.findings) {
                        if (opt.quiet && f.severity != ReportCheck.Severity.RED) continue
                        out.println("${v.id}  ${if (f.severity == ReportCheck.Severity.RED) "RED  " else "AMBER"}  ${f.check}: ${f.message}")
                    }
                }
        }

        out.println()
        out.println("Checked ${t.visits} ${if (opt.all) "visits" else "tablet visits"}: ${t.clean} passed, " +
            "${t.red} with red, ${t.amber} amber only, ${t.failed} failed to build")
        for ((k, n) in t.byCheck) out.println("  %-8s red %4d  amber %4d".format(k, n[0], n[1]))
        return t
    }

    /** A visit anybody enters a battery on: not an imported report and not a work order. */
    fun isTablet(v: Visit): Boolean = !v.id.startsWith("imp-") && !VisitFactory.isWorkOrder(v)

    fun check(
        store: FileStore,
        v: Visit,
        unitVisits: List<Visit>,
        profile: AssessmentProfile,
    ): ReportCheck.Result {
        // Comparing the first ten characters keeps every visit on the unit up to and including
        // this visit's day, assuming startedAt begins with an ISO date, so same-day visits count
        // as history.
        val history = unitVisits.filter { it.startedAt.take(10) <= v.startedAt.take(10) }
        val dir = store.visitDirIfExists(v.id)

        // Photos that are missing or fail to decode are left out of the report.
        val photos: Map<String, ReportGenerator.ReportImage> = if (dir == null) emptyMap() else
            v.photos.filter { it.printed }.mapNotNull { p ->
                val f = FileStore.photoFile(dir, p.file)?.takeIf(File::isFile) ?: return@mapNotNull null
                // ImageIO.read returns null for a format it cannot decode, and that is skipped the
                // same way as an exception.
                val img = runCatching { ImageIO.read(f) }.getOrNull() ?: return@mapNotNull null
                // Anything not ending in .png is labelled JPEG, whatever its real format.
                p.id to ReportGenerator.ReportImage(f.readBytes(), img.width, img.height,
                    if (f.name.endsWith(".png", true)) "image/png" else "image/jpeg")
            }.toMap()
        val generex = if (dir != null) GenerexSection.load(dir, v) else null
        val chemistry = BatteryChemistry.detect(v, history)

        // An outlook chart that fails to build is left out rather than failing the visit.
        val outlook = runCatching { OutlookChart.data(v, history, LocalDate.now(), profile) }.getOrNull()

        val docx = ReportGenerator.default().generate(
            v, photos, generex = generex, chemistry = chemistry,
            outlook = outlook, history = history,
        )
        return ReportCheck.check(v, docx, history, profile = profile, photosOnHand = photos.keys,
            chemistry = chemistry)
    }

    fun options(args: List<String>): Options {
        // A flag given last with no value, or absent, yields null; only the first occurrence is
        // read.
        fun after(flag: String) = args.indexOf(flag).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        return Options(
            all = "--all" in args,
            only = after("--visit"),
            limit = after("--limit")?.toIntOrNull() ?: Int.MAX_VALUE,
            quiet = "--red" in args,
        )
    }
}

package com.rentania.upspm.desktop

import com.rentania.upspm.core.ai.DisplayReader
import com.rentania.upspm.core.ai.NotesPolisher
import com.rentania.upspm.core.ai.OpenRouter
import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.report.GenerexSection
import com.rentania.upspm.core.report.OutlookChart
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.report.TrendChart
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.Comparison
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.core.visit.WorkOrderTime
import java.io.File

/** The shared data directory. */
private val DEFAULT_DATA =
    File(System.getProperty("user.home"), "Documents/UPS-PM-Data")

private fun cmdChecklist(store: FileStore, visitId: String) {
    val v = store.loadVisit(visitId)
    // Entries are keyed by itemId, so any saved entry whose item is no longer in Checklist.items
    // is dropped on save.
    val existing = v.checklist.associateBy { it.itemId }
    // The result follows the order and length of Checklist.items, so the count printed below
    // equals the item total.
    val filled = Checklist.items.map { item ->
        val entry = existing[item.id] ?: ChecklistEntry(itemId = item.id)
        // A comment the technician already wrote is kept; only blank comments get the item's first
        // quick pick, or "Good" when it has none.
        if (entry.comment.isNotBlank()) entry
        else entry.copy(comment = item.quickPicks.firstOrNull() ?: "Good")
    }
    store.saveVisit(v.copy(checklist = filled))
    println("Checklist: ${filled.count { it.comment.isNotBlank() }}/${Checklist.items.size} comments set")
}

/** OpenRouter client from the OPENROUTER_API_KEY environment variable. */
private fun openRouter(): OpenRouter {
    // A blank or whitespace-only key is treated like an unset variable.
    val key = System.getenv("OPENROUTER_API_KEY")?.trim().orEmpty()
    require(key.isNotEmpty()) { "Set the OPENROUTER_API_KEY environment variable first" }
    return OpenRouter(key)
}

/** The assessment-profile override (profile.json in the data root), or the defaults. */
private fun assessmentProfile(store: FileStore): AssessmentProfile =
    File(store.root, "profile.json").takeIf { it.isFile }
        ?.let { AssessmentProfile.parse(it.readText()) }
        ?: AssessmentProfile.DEFAULT

private fun cmdNarrative(store: FileStore, visitId: String, apply: Boolean, ai: Boolean) {
    val v = store.loadVisit(visitId)
    val prev = store.previousVisit(v.unitId, v.id)
    val profile = assessmentProfile(store)
    val outlook = BatteryForecast.forVisit(v, store.visitsFor(v.unitId), profile = profile)
    // The draft's outlook is replaced with the forecast text so the printed notes and the saved
    // notes use one outlook.
    val d = Narrative.draft(v, previous = prev, profile = profile, outlook = outlook)
        .let { it.copy(outlook = outlook.text) }

    println("Inspection: ${d.inspection}\n")
    println("Measurements and adjustments: ${d.measurements}\n")
    println("Batteries: ${d.batteries}\n")
    println("Battery outlook: ${outlook.text}\n")
    println("Checklist: ${d.checklist}\n")
    println("Event log: ${d.events}\n")
    println("Facts used:")
    (d.facts + outlook.facts).forEach { println("  - $it") }

    // Offline notes come from the data-driven draft, with the forecast text as the outlook.
    val fb = NotesPolisher.fallback(d).copy(outlook = outlook.text)
    // These start as the data-driven draft and are replaced only when the model reply was
    // accepted, so applying without AI or after a rejection saves the draft.
    var notes = fb
    var recommendations = d.recommendations
    var action = d.actionRequired
    println(
        "Customer recommendations: ${recommendations.ifBlank { "No Recommendations" }}\n" +
            "Action required: ${action.ifBlank { "No Action Required" }}\n",
    )

    if (ai) {
        val r = NotesPolisher.polish(
            openRouter = openRouter(),
            visit = v,
            draft = d,
            lastVisitNotes = prev?.serviceNotes,
            previous = prev,
        )
        if (r.usedModel) {
            notes = r.notes
            recommendations = r.recommendations
            action = r.actionRequired
            println(
                "\n=== AI-polished (anthropic/claude-opus-5.5) ===\n" +
                    "Inspection: ${notes.inspection}\n\n" +
                    "Measurements and adjustments: ${notes.measurements}\n\n" +
                    "Batteries: ${notes.batteries}\n\n" +
                    "Battery outlook: ${notes.outlook}\n\n" +
                    "Event log: ${notes.events}\n",
            )
        } else {
            println("\nAI reply rejected (${r.rejectedReason}); keeping the data-driven draft.")
        }
    }

    if (apply) {
        // Blank recommendation or action text is stored as the explicit "No ..." phrases, matching
        // what was printed above.
        store.saveVisit(v.copy(
            serviceNotes = notes,
            recommendationsText = recommendations.ifBlank { "No Recommendations" },
            actionRequiredText = action.ifBlank { "No Action Required" }))
        println("Applied to ${v.id}")
    }
}

private fun cmdReadPhoto(layoutOrVisit: String, photo: File, modelOverride: String?) {
    val model = modelOverride ?: "google/gemini-4-argon"
    // A known layout key is used directly; anything else is treated as a visit id and its unit's
    // layout is loaded from the default data directory.
    val layout = if (ParameterLayouts.keys.contains(layoutOrVisit)) layoutOrVisit
    else FileStore(DEFAULT_DATA).loadVisit(layoutOrVisit).unit.parameterLayout
    require(photo.exists()) { "No such photo ${photo.path}" }

    // Downscale to at most 1600 px on the long side and re-encode as JPEG.
    val img = javax.imageio.ImageIO.read(photo) ?: error("Could not decode ${photo.name}")
    // Scale is capped at 1.0, so smaller photos are never enlarged; a 4000x3000 photo gives 0.4,
    // so 1600x1200.
    val scale = minOf(1.0, 1600.0 / maxOf(img.width, img.height))
    // Truncation could round a very thin image's short side to 0, which BufferedImage rejects,
    // hence the floor of 1.
    val w = (img.width * scale).toInt().coerceAtLeast(1)
    val h = (img.height * scale).toInt().coerceAtLeast(1)
    // TYPE_INT_RGB has no alpha channel, so a transparent PNG is flattened before being written as
    // JPEG.
    val out = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
    out.createGraphics().run {
        drawImage(img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null)
        dispose()
    }
    val buffer = java.io.ByteArrayOutputStream()
    javax.imageio.ImageIO.write(out, "jpg", buffer)
    val bytes = buffer.toByteArray()

    println("Reading ${photo.name} (${w}x$h) with $model for layout $layout...")
    val t0 = System.currentTimeMillis()
    val r = DisplayReader.read(
        openRouter(), layout, bytes, model)
    println("  (${(System.currentTimeMillis() - t0) / 1000.0} s)")

    if (r.readings.isEmpty()) println("No readings found." + if (r.notes.isNotBlank()) " Model note: ${r.notes}" else "")
    r.readings.forEach { println("  ${it.id} = ${it.value}   [${it.confidence}]") }
    if (r.notes.isNotBlank()) println("Model note: ${r.notes}")
    // Readings marked "identified" are quoted so values containing spaces survive as one shell
    // argument.
    println("Apply with: pmtool set <visitId> " + r.readings.joinToString(" ") {
        if (it.confidence == "identified") "${it.id}=\"${it.value}\"" else "${it.id}=${it.value}"
    })
}

private fun cmdCompare(store: FileStore, visitId: String) {
    val v = store.loadVisit(visitId)
    // With no earlier visit for the unit the command only prints a note and stops.
    val prev = store.previousVisit(v.unitId, v.id) ?: return println("No previous visit for this unit")
    println("Compared with ${ReportTokens.formatDate(prev.startedAt)} (job ${prev.jobNumber}):")
    val changes = Comparison.compare(prev, v)
    if (changes.isEmpty()) println("  no changes above thresholds")
    else changes.forEach { println("  - ${it.message}") }
}

private fun cmdReport(store: FileStore, visitId: String, open: Boolean, trend: Boolean, style: String?) {
    // Work order times are resolved against the unit's other visits before the report is built.
    val visit = store.loadVisit(visitId).let { WorkOrderTime.resolved(it, store.visitsFor(it.unitId)) }
    val dir = store.visitDir(visit.id)
    val photos = visit.photos.mapNotNull { p ->
        val f = FileStore.photoFile(dir, p.file)?.takeIf { it.exists() } ?: return@mapNotNull null
        val img = javax.imageio.ImageIO.read(f) ?: return@mapNotNull null
        // The original file bytes are embedded, not the decoded image; decoding is only used for
        // the dimensions.
        p.id to ReportGenerator.ReportImage(f.readBytes(), img.width, img.height,
            if (f.name.endsWith(".png", true)) "image/png" else "image/jpeg")
    }.toMap()
    val sigFile = File(dir, "signature.png")
    val sig = if (sigFile.exists()) javax.imageio.ImageIO.read(sigFile).let {
        ReportGenerator.ReportImage(sigFile.readBytes(), it.width, it.height, "image/png")
    } else null
    val target = File(dir, VisitJson.reportBaseName(visit) + ".docx")
    val chart = if (trend) TrendChart.data(
        visit, store.visitsFor(visit.unitId),
        style = TrendChart.Style.parse(style),
        profile = assessmentProfile(store)) else null
    // The trend chart is passed as an empty list when it was not requested.
    target.writeBytes(ReportGenerator.generate(ReportGenerator.default(), visit, photos, sig, listOfNotNull(chart), GenerexSection.load(dir, visit),
        outlook = OutlookChart.data(visit, store.visitsFor(visit.unitId), profile = assessmentProfile(store)),
        allVisits = store.visitsFor(visit.unitId)))
    println("Report: ${target.path}")
    if (chart != null) println(
        if (chart.available) "Trend chart (${chart.style.key}): ${chart.tests.size} tests on the current batteries"
        else "Trend chart skipped: fewer than two tests on the current batteries")
    if (open) {
        // The empty argument fills the window-title slot of "start", so a path in quotes is not
        // taken as the title; this relies on Windows cmd.
        ProcessBuilder("cmd", "/c", "start", "", target.path).start()
    }
}

package com.rentania.upspm.desktop

import com.rentania.upspm.core.legacy.ReportImporter
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.FileStore
import java.io.File

/**
 * Returns null when the option is absent or is the last argument.
 */
private fun option(args: List<String>, name: String): String? =
    args.indexOf(name).let { if (it >= 0) args.getOrNull(it + 1) else null }

private fun cmdImport(store: FileStore, paths: List<String>) {
    val files = paths
        .map(::File)
        .flatMap {
            if (it.isDirectory) {
                // Word reports only, skipping lock and hidden files
                it.walkTopDown().filter { f ->
                    f.isFile && f.extension.equals("docx", ignoreCase = true) &&
                        !f.name.startsWith("~") && !f.name.startsWith(".")
                }.toList()
            } else {
                listOf(it)
            }
        }
    var ok = 0
    var failed = 0
    for (file in files) {
        try {
            val result = ReportImporter.import(file.readBytes(), file.name)
            // A report without a start date counts as failed, because it cannot be dated or
            // matched.
            if (result.visit.startedAt.isBlank()) {
                println("SKIP (no date): ${file.name}")
                failed++
                continue
            }
            // A report already in the tool keeps its id and its source path.
            val storedId = file.takeIf { it.name.equals("source.docx", ignoreCase = true) }
                ?.absoluteFile?.parentFile
                ?.takeIf { it.parentFile?.absoluteFile == store.visitsDir.absoluteFile }
                ?.name
            // A stored id whose visit cannot be loaded gives an empty source path, so the import
            // still goes ahead.
            val storedSource = storedId?.let { runCatching { store.loadVisit(it) }.getOrNull() }
                ?.dropboxSourcePath.orEmpty()
            var visit = result.visit.copy(
                id = storedId ?: result.visit.id,
            )
            // Attach to an existing unit record where possible.
            val (matched, note) = store.resolveUnit(
                visit.copy(dropboxSourcePath = storedSource.ifBlank { file.absoluteFile.invariantSeparatorsPath }),
            )
            // The file path is only a fallback for unit matching; the saved visit keeps just the
            // stored source, which is blank for fresh imports.
            visit = matched.copy(dropboxSourcePath = storedSource)
            // Checked after unit matching, since duplicates are judged against the matched unit.
            val duplicate = store.duplicateOf(visit)
            if (duplicate != null) {
                println("SKIP (same unit, day and readings as ${duplicate.id}): ${file.name}")
                // A duplicate is counted as neither imported nor failed, so the summary totals can
                // be lower than the file count.
                continue
            }
            store.saveVisit(visit)
            // Overwrite lets a re-import replace the earlier copy for the same visit id.
            file.copyTo(store.visitDir(visit.id).resolve("source.docx"), overwrite = true)
            ok++
            println(
                "OK   ${visit.site.customerName} / ${visit.unit.nickname}  " +
                    "${ReportTokens.formatDate(visit.startedAt)}  job ${visit.jobNumber}" +
                    "  strings ${visit.stringTests.size}  params ${visit.parameters.size}" +
                    "  unit ${visit.unit.id}  visit ${visit.id}",
            )
            (result.warnings + listOfNotNull(note)).forEach { println("     warning: $it") }
        } catch (e: Exception) {
            // Any exception fails only this file, and the loop moves on to the next one.
            failed++
            println("FAIL ${file.name}: ${e.message}")
        }
    }
    println("Imported $ok, failed $failed, data in ${store.root}")
}

private fun cmdUnits(store: FileStore, filter: String?) {
    val visits = store.listVisits().groupBy { it.unitId }
    for (u in store.listUnits().filter {
        // A null filter lists every unit; otherwise the filter is matched without regard to case
        // against the customer name and nickname.
        filter == null || (it.site.customerName + " " + it.unit.nickname).contains(filter, true)
    }) {
        val vs = visits[u.unit.id].orEmpty()
        // The latest visit is the greatest startedAt string, and "-" is shown when a unit has no
        // visits.
        val last = vs.maxOfOrNull { it.startedAt }?.let(ReportTokens::formatDate) ?: "-"
        println(
            "${u.unit.id}  ${u.site.customerName} / ${u.unit.nickname}  " +
                "${u.unit.make} ${u.unit.series}  visits ${vs.size}  last $last",
        )
    }
}

private fun cmdVisits(store: FileStore, unitQuery: String) {
    val unit = store.findUnit(unitQuery)
        ?: error("Unit '$unitQuery' not found (use 'pmtool units')")
    for (v in store.visitsFor(unit.unit.id)) {
        println(
            "${v.id}  ${ReportTokens.formatDate(v.startedAt)}  " +
                "job ${v.jobNumber}  strings ${v.stringTests.size}  " +
                "signed ${v.signature.signedAt.ifBlank { "-" }}",
        )
    }
}

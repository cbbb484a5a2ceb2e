/*
 * Runs the PC front end of the PM workflow. `main` strips an optional --data folder and builds a
 * `FileStore` over it. It then either hands one command to `run`, or, when no command is given,
 * loops at a prompt that splits each typed line and hands it to the same `run`. `run` maps each
 * command word to a handler. Most handlers load units or visits through the store, call the core
 * library (report importer, tester parsers, visit edits, narrative drafting, report generator, QR
 * encoder) and save the result back through the same store. Failures travel as exceptions: `main`
 * prints them and exits with status 1, while the prompt prints them and waits for the next line.
 * Shared helpers are `option`, which reads a flag's following value; `assessmentProfile`, which
 * reads profile.json from the data root; and `openRouter`, which builds the AI client from
 * environment variables.
 */
package com.rentania.upspm.desktop

import com.fazecast.jSerialComm.SerialPort
import com.rentania.upspm.core.ai.DisplayReader
import com.rentania.upspm.core.ai.NotesPolisher
import com.rentania.upspm.core.ai.OpenRouter
import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.dropbox.Dropbox
import com.rentania.upspm.core.ibex.IbexDump
import com.rentania.upspm.core.ibex.IbexExport
import com.rentania.upspm.core.ibex.IbexTransferReceiver
import com.rentania.upspm.core.ibex.TesterChecks
import com.rentania.upspm.core.legacy.DocxText
import com.rentania.upspm.core.legacy.ReportImporter
import com.rentania.upspm.core.ms.MicrosoftGraph
import com.rentania.upspm.core.report.GenerexSection
import com.rentania.upspm.core.report.OutlookChart
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.report.TemplateCheck
import com.rentania.upspm.core.report.TrendChart
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.Comparison
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.NotesOwner
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UnitRepair
import com.rentania.upspm.core.visit.UnitSnapshot
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitEdits
import com.rentania.upspm.core.visit.VisitFactory
import com.rentania.upspm.core.visit.VisitJson
import com.rentania.upspm.core.visit.WorkOrderTime
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDateTime
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import kotlin.text.Charsets

/**
 * The data root used when no --data option is given, resolved from the user.home system property
 * when this top-level value is first initialised.
 */
private val DEFAULT_DATA: File = File(System.getProperty("user.home"), "Documents/UPS-PM-Data")

/**
 * Full help text printed for help, -h, --help and ?. Its "set keys" block mirrors the keys
 * `cmdSet` accepts, so a key added in `cmdSet` needs a line here for users to discover it.
 */
private const val USAGE = """
pmtool: the UPS PM workflow on a PC, sharing the app's data format.

  pmtool import <file.docx | folder> ...        import existing reports (folders are searched)
  pmtool units [filter]                          list units and visit counts
  pmtool visits <unit>                           list a unit's visits, newest first
  pmtool show <visitId>                          print a visit summary
  pmtool new <unit>                              start a new visit pre-filled from the last one
  pmtool ibex <COMx> <visitId> [--ref 2.8]       receive the IBEX-Pro (select Data Transfer on the tester)
  pmtool ibex-file <IBEX.txt> <visitId> [--ref]  attach a saved IBEX download instead
  pmtool set <visitId> key=value ...             fill readings and fields (see keys below)
  pmtool checklist <visitId> [--defaults]        fill every empty checklist comment with its first quick pick
  pmtool narrative <visitId> [--apply] [--ai]    draft the Inspection / Measurements / Batteries text from the data
                                                 (--ai polishes it with OpenRouter; set OPENROUTER_API_KEY)
  pmtool read-photo <layout|visitId> <photo.jpg> [--model id]  read a UPS display photo into readings with OpenRouter
  pmtool generex-read <screenshots...> [--unit <id>] [--out <dir>]
                                                 read Generex BACS page screenshots: the table, the checks, the cropped tables
  pmtool merge <fromUnit> <toUnit>               move a stray unit's visits onto the right unit
  pmtool repair-units [--apply] [--undo <journal.json>] [--show <unit>]
                                                 split units the old identity rules merged (sibling serials, N/A serials);
                                                 prints the plan, --apply carries it out and writes an undo journal
  pmtool compare <visitId>                       changes since the previous visit
  pmtool report <visitId> [--open] [--trend [--style lines|percent|columns|spread|minimal]]
                                                 generate the Word report, optionally with the battery history chart
  pmtool audit-reports [--all] [--visit <id>] [--red] [--strict]
                                                 check every visit's report (tablet visits; --all adds imports): charts, outlook,
                                                 notes, carried items, table, header, job type, file; --red prints red only,
                                                 --strict fails when any report has a red finding (the pre-release gate)
  pmtool trend-samples <visitId> [out.docx]      the report with every battery-history chart style, to pick one
  pmtool dropbox-link <app key>                  link the office server to Dropbox once (prints the env lines to add)
  pmtool ms-link <client id> [--tenant <id>]     link one Microsoft 365 account so previews come from Word itself (--env writes the server file)
  pmtool qr <unit> <out.png>                     QR label for a unit
  pmtool ports                                   list COM ports
  pmtool update [--force]   (or u)               check for updates; asks, then downloads and starts the newest tool

  Options: --data <folder>   (default: Documents\UPS-PM-Data)

  set keys: p.<parameterId>=value   (e.g. p.input_volts=486V, p.m101=209.0v)
            job=, contract=, engineers=A,B,C, manager=, decibel=, runtime=, memo=,
            notes.inspection=, notes.measurements=, notes.batteries=, notes.checklist=,
            recommendations=, action=, flag.one_line=Y, ck.<itemId>=comment, ref.A=2.8
"""

/** The short command list shown at the interactive prompt. */
private const val MENU = """
  Type a command and press Enter. The everyday ones:

    units                          list the units and how many visits each has
    visits <unit>                  one unit's visits, newest first
    show <visitId>                 everything in one visit
    new <unit>                     start a visit pre-filled from the last one
    ibex <COMx> <visitId>          receive the IBEX-Pro on a COM port (ports lists the ports)
    report <visitId> --open        build the Word report and open it
    template-check <file.docx>     a new company's template: its tokens, the unknown and split ones, a sample
    qr-sheet <customer> <out.png>  a sheet of QR labels for a customer's units
    import <folder>                read old Word reports into the history
    help                           the full list, with every option
    quit                           close this window

  A unit is its id (u-...) or the nickname or serial that units prints. Drag a file or folder
  into this window to paste its path; put quotes around a path with spaces.
"""

fun main(args: Array<String>) {
    val argList = args.toMutableList()
    // --data may appear anywhere in the arguments. The flag and its value are removed before the
    // command word is taken, so "pmtool --data D:\pm units" and "pmtool units --data D:\pm" behave
    // alike.
    val dataIdx = argList.indexOf("--data")
    val store = if (dataIdx >= 0) {
        val f = File(argList[dataIdx + 1])
        // The value is removed before the flag because removing the flag first would shift the
        // value down into index `dataIdx`, and the second removal would then delete the wrong
        // element.
        argList.removeAt(dataIdx + 1); argList.removeAt(dataIdx)
        FileStore(f)
    } else {
        FileStore(DEFAULT_DATA)
    }
    // No command given: stay open at an interactive prompt.
    if (argList.isEmpty()) { interactive(store); return }

    // The first remaining argument is the command word, passed as typed. The prompt path
    // lower-cases it, but this path does not, so "Units" on the command line is an unknown
    // command.
    val cmd = argList.removeAt(0)
    // Any exception from a command becomes one line on stderr and exit status 1, so a calling
    // script can detect the failure. The message falls back to the exception's own text when it
    // has no message.
    try {
        run(store, cmd, argList)
    } catch (e: Exception) {
        System.err.println("Error: ${e.message ?: e}")
        exitProcess(1)
    }
}

/** The prompt loop used when no command is given: a banner, the update box and the
 *  menu, then one command per line until quit or end of input. */
private fun interactive(store: FileStore) {
    // These counts only feed the banner; if the store cannot list its units or visits, the banner
    // shows 0 and the prompt still opens.
    val units = runCatching { store.listUnits().size }.getOrDefault(0)
    val visits = runCatching { store.listVisits().size }.getOrDefault(0)
    // The update notice is computed once at start-up and reused each time "menu" redraws the box,
    // so a redraw does not repeat the check.
    val notice = SelfUpdate.startupNotice()
    println()
    println(updateBox(notice))
    // A blank own version leaves the "(Version ...)" suffix out of the banner entirely rather than
    // printing an empty one.
    val version = SelfUpdate.own.version.takeIf(String::isNotBlank)?.let { " (Version $it)" } ?: ""
    println("  UPS PM tool$version  |  data folder: ${store.root}  |  $units units, $visits visits")
    println(MENU)

    while (true) {
        print("pmtool> ")
        // `print` does not end the line, so the flush makes "pmtool> " appear before
        // `readlnOrNull` blocks waiting for input.
        System.out.flush()
        // `readlnOrNull` returns null at end of input, for example when input is piped and runs
        // out; that ends the loop just as quit does.
        val raw = readlnOrNull() ?: break            // end of input
        // Drop a leading byte-order mark.
        val line = raw.removePrefix("\uFEFF").trim()
        // The BOM removal and trim above mean a blank or whitespace-only line just shows the
        // prompt again instead of reaching `run` with no command.
        if (line.isEmpty()) continue
        // Quoted paths come back as single elements with their quotes removed, so a dragged-in
        // path with spaces reaches the command as one argument.
        val parts = splitArgs(line)
        // Quit, menu and update are handled here rather than in `run` because they act on the loop
        // itself: quit breaks out, and a successful update also ends the loop so the process can
        // finish.
        when (parts.first().lowercase()) {
            "quit", "exit", "q", "close" -> break
            "menu" -> { println(updateBox(notice)); println(MENU) }
            "update", "u" -> {
                try {
                    // `SelfUpdate.run` returning true ends the prompt loop; false (nothing
                    // installed, or declined) keeps the prompt open. Its errors are printed here
                    // so the prompt survives them.
                    if (SelfUpdate.run(parts.contains("--force"))) break
                } catch (e: Exception) {
                    println("Update failed: ${e.message ?: e}")
                }
            }
            else -> try {
                // Only the command word is lower-cased; arguments keep their case, which matters
                // for paths, visit ids and set values.
                run(store, parts.first().lowercase(), parts.drop(1).toMutableList())
            } catch (e: Exception) {
                println("Error: ${e.message ?: e}")
            }
        }
        // A blank line separates each command's output from the next prompt, after errors as well
        // as after successful commands.
        println()
    }
}

/** Split a typed line the way a shell would, so paths with spaces survive. */
private fun splitArgs(line: String): List<String> {
    val out = mutableListOf<String>()
    val cur = StringBuilder()
    // While inside a quoted span, `quote` holds the opening character, and only that same
    // character closes it. So an apostrophe inside double quotes is kept as text, and vice versa.
    var quote: Char? = null
    for (c in line) {
        when {
            // Inside quotes every character, whitespace included, goes into the current argument;
            // the closing quote itself is dropped.
            quote != null -> if (c == quote) quote = null else cur.append(c)
            c == '"' || c == '\'' -> quote = c
            // Whitespace ends the current argument, and runs of whitespace add nothing because an
            // empty builder is not added. For example, `import  "C:\Old Reports"  x` gives
            // [import, C:\Old Reports, x]. A quote in mid-word joins text: ab"c d" gives one
            // argument, "abc d".
            c.isWhitespace() -> if (cur.isNotEmpty()) { out.add(cur.toString()); cur.clear() }
            else -> cur.append(c)
        }
    }
    // Flushes the last argument. An unclosed quote does not fail; everything after it up to the
    // end of the line becomes the last argument.
    if (cur.isNotEmpty()) out.add(cur.toString())
    return out
}

/** The update box, with whatever the check found inside it. */
fun updateBox(notice: String?): String {
    // `listOfNotNull` drops a null notice, so the box holds either the single update line or that
    // line plus the notice.
    val inside = listOfNotNull("[ U ]  Check for updates   (type u and press Enter)", notice)
    // Width is the longest line plus 4 for two spaces of padding on each side. For example, a
    // 49-character longest line gives width 53, and the rule is "  +" followed by 53 dashes and
    // "+".
    val width = inside.maxOf { it.length } + 4
    val rule = "  +" + "-".repeat(width) + "+"
    return buildList {
        add(rule)
        // Each line is padded to width - 4, so with the two spaces on each side the text between
        // the bars is exactly `width` characters, lining up with the dashes of the rule.
        for (line in inside) add("  |  ${line.padEnd(width - 4)}  |")
        add(rule)
    }.joinToString(System.lineSeparator())
}

/** Maps a command word to its handler and runs it. */
private fun run(store: FileStore, cmd: String, argList: List<String>) {
    // Required arguments are read with `first()` or an index, so a missing one surfaces as an
    // exception. `main` or the prompt then reports it like any other command error.
    when (cmd) {
        "dropbox-link" -> cmdDropboxLink(
            argList.firstOrNull() ?: error("usage: pmtool dropbox-link <app key> [--secret <app secret>]"),
            option(argList, "--secret") ?: "",
        )
        "read-photo" -> cmdReadPhoto(store, argList[0], File(argList[1]), option(argList, "--model"))
        "repair-units" -> cmdRepairUnits(store, argList)
        "import" -> cmdImport(store, argList)
        "qr-check" -> argList.forEach { cmdQrCheck(File(it)) }
        "qr-sheet" -> cmdQrSheet(store, argList[0], File(argList[1]))
        "report" -> cmdReport(
            store, argList.first(), argList.contains("--open"),
            argList.contains("--trend"), option(argList, "--style"),
        )
        "visits" -> cmdVisits(store, argList.first())
        "trend-samples" -> cmdTrendSamples(
            store, argList.first(),
            argList.getOrNull(1)?.takeIf { !it.startsWith("--") }?.let { File(it) },
        )
        "audit-reports" -> AuditReports.run(store, assessmentProfile(store), AuditReports.options(argList)).let { t ->
            if (argList.contains("--strict") && t.red > 0) {
                // --strict turns any red finding into an exception, which `main` turns into exit
                // status 1; without --strict the audit only prints its findings.
                throw IllegalStateException("${t.red} visit(s) with red findings")
            }
        }
        "help", "-h", "--help", "?" -> println(USAGE)
        "qr" -> cmdQr(store, argList[0], File(argList[1]))
        "new" -> cmdNew(store, argList.first())
        "set" -> cmdSet(store, argList.first(), argList.drop(1))
        "dump" -> {
            // dump prints the tables `DocxText` reads from a .docx, one numbered row per line,
            // followed by the chart captions and the number of chart workbooks.
            val t = DocxText.read(File(argList[0]).readBytes())
            t.tables.forEachIndexed { i, table ->
                println("=== table ${i + 1}: ${table.size} rows ===")
                table.forEachIndexed { r, row ->
                    // line breaks inside a cell would split the row over several output lines
                    println("  r${r + 1}: ${row.joinToString(" | ") { it.replace("\r", "\u21b5").replace("\u000B", "\u21b5") }}")
                }
            }
            // The captions are printed as a list; the workbooks are only counted, not shown.
            println("=== chart captions: ${t.chartCaptions} ; workbooks: ${t.chartWorkbooks.size}")
        }
        "ibex" -> cmdIbex(store, argList[0], argList[1], option(argList, "--ref")?.toDoubleOrNull())
        "show" -> cmdShow(store, argList.first())
        "merge" -> {
            // `mergeUnits` takes the source unit first and the target second, and returns how many
            // visits it moved.
            val n = store.mergeUnits(argList[0], argList[1])
            println("Moved $n visit(s) from ${argList[0]} to ${argList[1]}")
        }
        "ports" -> SerialPort.getCommPorts().forEach {
            // Each port is printed with its system name (the one ibex expects) and its descriptive
            // name, to help pick the tester's cable.
            println("${it.systemPortName}  ${it.descriptivePortName}")
        }
        "units" -> cmdUnits(store, argList.firstOrNull())
        "checklist" -> cmdChecklist(store, argList.first())
        "compare" -> cmdCompare(store, argList.first())
        "generex-read" -> cmdGenerexRead(store, argList) { openRouter() }
        "ibex-file" -> cmdIbexFile(store, File(argList[0]), argList[1], option(argList, "--ref")?.toDoubleOrNull())
        "ms-link" -> {
            // A first argument that starts with -- is an option, not a client id, so it leads to
            // the usage error rather than being taken as the id.
            val clientId = argList.firstOrNull()?.takeIf { !it.startsWith("--") }
                ?: error("usage: pmtool ms-link <client id> [--tenant <tenant id>] [--env /etc/ups-pm-server.env]")
            cmdMsLink(
                clientId,
                option(argList, "--tenant") ?: "organizations",
                option(argList, "--env")?.let { File(it) },
            )
        }
        "template-check" -> {
            // Only the template path is required. It is wrapped in a `File` here, and its
            // existence is checked inside `cmdTemplateCheck`.
            val template = File(
                argList.firstOrNull()
                    ?: error("usage: pmtool template-check <template.docx> [--visit <id>] [--out <sample.docx>]")
            )
            // The store is used only for --visit, which loads that visit as the sample to fill;
            // without --visit no sample report is written.
            cmdTemplateCheck(
                template,
                option(argList, "--visit")?.let { store.loadVisit(it) },
                option(argList, "--out")?.let { File(it) },
            )
        }
        "narrative" -> cmdNarrative(store, argList.first(), argList.contains("--apply"), argList.contains("--ai"))
        "update", "u" -> if (SelfUpdate.run(argList.contains("--force"))) exitProcess(0)
        else -> throw IllegalArgumentException("Unknown command '$cmd'. Type help for the list.")
    }
}

/**
 * Returns the argument after the first occurrence of `name`, or null when the flag is absent or is
 * the last argument. For example, [v1, --ref, 2.8] with "--ref" gives "2.8". The value is not
 * checked, so a following flag would be returned as the value.
 */
private fun option(args: List<String>, name: String): String? =
    args.indexOf(name).let { if (it >= 0) args.getOrNull(it + 1) else null }

private fun cmdImport(store: FileStore, paths: List<String>) {
    // Directories are expanded recursively into their .docx files; paths given as files are kept
    // whatever their extension and left to the importer to accept or reject.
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
    // The ok and failed counts feed the final summary line. A skipped duplicate is counted in
    // neither.
    var ok = 0
    var failed = 0
    for (file in files) {
        try {
            val result = ReportImporter.import(file.readBytes(), file.name)
            // A report from which no visit date could be read is counted as failed and never
            // saved, since the visit's date is needed for its place in the unit's history.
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
            // `storedId` is set only when the file is a source.docx directly inside a visit folder
            // under `visitsDir`, and the folder name is then taken as the visit id. That visit's
            // saved Dropbox path is read back so a re-import keeps it; if the visit cannot be
            // loaded, the path is blank.
            val storedSource = storedId?.let { runCatching { store.loadVisit(it) }.getOrNull() }
                ?.dropboxSourcePath.orEmpty()
            // Reusing the stored id makes a re-import overwrite that visit instead of creating a
            // second visit for the same report.
            var visit = result.visit.copy(
                id = storedId ?: result.visit.id,
            )
            // Attach to an existing unit record where possible.
            val (matched, note) = store.resolveUnit(
                visit.copy(dropboxSourcePath = storedSource.ifBlank { file.absoluteFile.invariantSeparatorsPath }),
            )
            // `resolveUnit` is given the file's own path as the source when none was stored, but
            // the saved visit keeps only the stored source path, which is blank for a fresh
            // import.
            visit = matched.copy(dropboxSourcePath = storedSource)
            // A visit matching a stored one on unit, day and readings is skipped before saving, so
            // importing the same folder twice adds nothing.
            val duplicate = store.duplicateOf(visit)
            if (duplicate != null) {
                println("SKIP (same unit, day and readings as ${duplicate.id}): ${file.name}")
                continue
            }
            store.saveVisit(visit)
            // Overwrite lets a re-import replace the earlier copy for the same visit id; a stored
            // source.docx imported in place is already that copy (copyTo would delete it first).
            val source = store.visitDir(visit.id).resolve("source.docx")
            // Comparing canonical files catches the in-place case even when the two paths are
            // spelled differently, for example one relative and one absolute.
            if (file.canonicalFile != source.canonicalFile) file.copyTo(source, overwrite = true)
            ok++
            println(
                "OK   ${visit.site.customerName} / ${visit.unit.nickname}  " +
                    "${ReportTokens.formatDate(visit.startedAt)}  job ${visit.jobNumber}" +
                    "  strings ${visit.stringTests.size}  params ${visit.parameters.size}" +
                    "  unit ${visit.unit.id}  visit ${visit.id}",
            )
            (result.warnings + listOfNotNull(note)).forEach { println("     warning: $it") }
        } catch (e: Exception) {
            // One bad file is reported and counted as failed; the loop goes on with the remaining
            // files.
            failed++
            println("FAIL ${file.name}: ${e.message}")
        }
    }
    // The summary names the data root so it is clear which store received the imports.
    println("Imported $ok, failed $failed, data in ${store.root}")
}

private fun cmdUnits(store: FileStore, filter: String?) {
    // Visits are grouped by unit id once, so each unit's visit count and last date become a map
    // lookup rather than a rescan of every visit.
    val visits = store.listVisits().groupBy { it.unitId }
    for (u in store.listUnits().filter {
        // The filter is matched case-insensitively against "customer nickname" joined by a space,
        // so "ward 3" matches a unit nicknamed "Ward 3" under any customer, and a null filter
        // lists every unit.
        filter == null || (it.site.customerName + " " + it.unit.nickname).contains(filter, true)
    }) {
        val vs = visits[u.unit.id].orEmpty()
        // The latest visit is picked by comparing the `startedAt` strings as text. A unit with no
        // visits shows "-" instead of a date.
        val last = vs.maxOfOrNull { it.startedAt }?.let(ReportTokens::formatDate) ?: "-"
        println(
            "${u.unit.id}  ${u.site.customerName} / ${u.unit.nickname}  " +
                "${u.unit.make} ${u.unit.series}  visits ${vs.size}  last $last",
        )
    }
}

private fun cmdVisits(store: FileStore, unitQuery: String) {
    // The query is passed to `findUnit` as typed. A miss is an error that points the user at the
    // units command.
    val unit = store.findUnit(unitQuery)
        ?: error("Unit '$unitQuery' not found (use 'pmtool units')")
    // Visits are printed in the order `visitsFor` returns them. An unsigned visit shows "-" for
    // its signing time.
    for (v in store.visitsFor(unit.unit.id)) {
        println(
            "${v.id}  ${ReportTokens.formatDate(v.startedAt)}  " +
                "job ${v.jobNumber}  strings ${v.stringTests.size}  " +
                "signed ${v.signature.signedAt.ifBlank { "-" }}",
        )
    }
}

// Commands that show a visit, create a new visit, attach an IBEX dump
// to a visit, and read a dump from the serial port or from a file.

private fun cmdShow(store: FileStore, id: String) {
    val v = store.loadVisit(id)
    println("${v.site.customerName} / ${v.unit.nickname}  ${v.unit.make} ${v.unit.series} ${v.unit.model}  S/N ${v.unit.serialNumber}")
    println("Visit ${v.id}  ${ReportTokens.formatDate(v.startedAt)}  job ${v.jobNumber}  contract ${v.contractNumber}  engineers ${v.engineers}")
    // The checklist figure counts entries with a non-blank comment against the full item list, for
    // example "12/40 checklist comments" when 12 of 40 items have text.
    println("Layout ${v.unit.parameterLayout}; ${v.parameters.size} readings; " +
            "${v.checklist.count { it.comment.isNotBlank() }}/${Checklist.items.size} checklist comments; " +
            "${v.stringTests.size} strings; ${v.photos.size} photos")
    for (t in v.stringTests) {
        // Prints the lowest and highest jar impedance in each string to three decimals; a string
        // with no jars prints 0.000..0.000 rather than failing.
        println("  String ${t.label}: ${t.jars.size} batteries, ref ${t.referenceImpedanceMilliOhm} mOhm, " +
                "imp ${"%.3f".format(t.jars.minOfOrNull { it.impedanceMilliOhm } ?: 0.0)}..${"%.3f".format(t.jars.maxOfOrNull { it.impedanceMilliOhm } ?: 0.0)}")
    }
    // Only the first 120 characters of the battery notes are shown, to keep the summary short.
    println("Notes: ${v.serviceNotes.batteries.take(120)}")
}

private fun cmdNew(store: FileStore, unitQuery: String) {
    val u = store.findUnit(unitQuery) ?: error("Unit '$unitQuery' not found")
    // The previous visit is read before the new one is saved, so it is the last real visit rather
    // than the new empty one. Here it is used only for the "pre-filled from" message.
    val prev = store.previousVisit(u.unit.id, null)
    // `newVisit` builds the visit from the unit and site snapshot. It is saved at once so its id
    // is valid for the follow-up commands printed below.
    val v = store.newVisit(u.unit, u.site)
    store.saveVisit(v)
    println("New visit ${v.id} for ${u.site.customerName} / ${u.unit.nickname}, " +
            "pre-filled from ${prev?.let { ReportTokens.formatDate(it.startedAt) } ?: "nothing (first visit)"}")
    // The next-step hint uses example values (a COM port and a voltage) for the user to replace.
    println("Next: pmtool ibex COM6 ${v.id}   then   pmtool set ${v.id} p.input_volts=486V ...   then   pmtool report ${v.id} --open")
}

/**
 * Shared by `cmdIbex` and `cmdIbexFile`. It parses the tester bytes, keeps a raw copy under the
 * visit's ibex folder, prints the tester checks, then replaces the visit's string tests with one
 * per bank that has data, and saves the visit.
 */
private fun attachDump(store: FileStore, visitId: String, image: ByteArray, sourceName: String, ref: Double?) {
    var visit = store.loadVisit(visitId)
    // The previous visit of the same unit, excluding this one, feeds both the tester checks and
    // the default reference impedance of each string.
    val prev = store.previousVisit(visit.unitId, visit.id)
    // A large image without the text export header is a binary dump;
    // anything else is parsed as the ASCII text export.
    val dataset = if (image.size < 4000 ||
        String(image, 0, minOf(image.size, 200), Charsets.US_ASCII).contains("IBEX Impedance Data")) {
        // Any input under 4000 bytes is parsed as text even without the header. Only the first 200
        // bytes are searched for the header text.
        IbexExport.parse(image.toString(Charsets.US_ASCII))
    } else {
        IbexDump.parse(image)
    }

    // Characters other than letters, digits, _, . and - become _, so "IBEX data (1).txt" is stored
    // as "IBEX_data__1_.txt".
    val safe = sourceName.replace(Regex("[^A-Za-z0-9_.-]"), "_")
    val dir = File(store.visitDir(visit.id), "ibex").apply { mkdirs() }
    // Writing under the same name replaces an earlier copy, and the `distinct()` below keeps the
    // file list free of repeated names.
    File(dir, safe).writeBytes(image)

    // An unparseable `startedAt` passes null as the visit day instead of failing the whole attach.
    val visitDay = runCatching { LocalDateTime.parse(visit.startedAt).toLocalDate() }.getOrNull()
    for (issue in TesterChecks.check(dataset, prev, visit.unit, visitDay)) {
        println("CHECK: $issue")
    }

    // Banks with data are relabelled A, B, C… by position, so a dump with data in banks 2 and 5
    // gives strings A and B. The tester's own bank number is kept in `testerBank`.
    val tests = dataset.banksWithData.mapIndexed { i, bank ->
        val label = ('A' + i).toString()
        // A --ref value applies one reference to every string. Without it, `VisitFactory` chooses
        // the reference per string from the unit, the previous visit, the label and the position.
        val r = ref ?: VisitFactory.referenceFor(visit.unit, prev, label, i)
        StringTest(
            label = label,
            testerBank = bank.number,
            testedAt = bank.testedAt?.toString().orEmpty(),
            referenceImpedanceMilliOhm = r,
            jars = bank.readings.map { JarResult(it.index, it.impedanceDisplay, it.voltageDisplay) },
        )
    }
    // `stringTests` is replaced, not merged, so attaching another dump drops the strings read from
    // the earlier one; the list of stored dump files keeps both names.
    visit = visit.copy(
        stringTests = tests,
        ibexImageFiles = (visit.ibexImageFiles + "ibex/$safe").distinct(),
    )
    store.saveVisit(visit)
    for (t in tests) {
        // A reference of exactly 0.0 is flagged with the two ways to set it, since the string's
        // readings are judged against that reference.
        println("String ${t.label}: ${t.jars.size} batteries from tester bank ${t.testerBank}, reference ${t.referenceImpedanceMilliOhm} mOhm" +
                (if (t.referenceImpedanceMilliOhm == 0.0) "  <- set with --ref or 'set ${visit.id} ref.${t.label}=2.8'" else ""))
    }
}

private fun cmdIbex(store: FileStore, portName: String, visitId: String, ref: Double?) {
    store.loadVisit(visitId) // fail fast if the visit does not exist
    val port = SerialPort.getCommPort(portName)
    // 19200 baud, 8 data bits, 1 stop bit, no parity: the "19200 8N1" printed to the user below.
    port.setComPortParameters(19200, 8, 1, SerialPort.NO_PARITY)
    // A short read timeout so we can watch for completion between blocks.
    port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 500, 0)
    // `openPort` reports failure by returning false, which becomes an error naming the port and
    // suggesting the ports command.
    if (!port.openPort()) error("Could not open $portName (is it the IBEX cable? try 'pmtool ports')")
    // DTR and then RTS are raised after the port opens and before listening starts.
    port.setDTR()
    port.setRTS()

    println("Listening on $portName at 19200 8N1. On the IBEX-Pro select  Data Transfer  now (waiting up to 3 minutes)...")
    val rx = IbexTransferReceiver()
    val buf = ByteArray(1024)
    // The three-minute deadline applies only until the first byte arrives. After that, a gap of
    // more than three seconds without data ends the transfer as stopped.
    val deadline = System.currentTimeMillis() + 3 * 60_000
    // `lastData` stays 0 until the first block is fed, which is harmless because the gap check
    // only applies once `received` is above zero.
    var lastData = 0L
    try {
        while (!rx.isComplete) {
            val now = System.currentTimeMillis()
            // Both checks run before each read, so a timeout is noticed within one read timeout of
            // 500 ms.
            if (rx.received == 0 && now > deadline)
                error("Nothing received. Check the cable and try again.")
            if (rx.received > 0 && now - lastData > 3_000)
                error("Transfer stopped at ${rx.received} bytes.")
            // In semi-blocking mode the read waits up to 500 ms and returns 0 or less when nothing
            // arrived, which sends the loop back to re-check completion and both timeouts.
            val n = port.readBytes(buf, buf.size)
            if (n > 0) {
                rx.feed(buf, n)
                lastData = System.currentTimeMillis()
                // The carriage return rewrites the same console line, so progress shows as one
                // updating counter against the fixed figure of 4100.
                print("\r${rx.received} / 4100 bytes")
            }
        }
        println()
    } finally {
        port.closePort()
    }

    // The stamp keeps only the digits of the current local time, at most 14 of them, so the stored
    // dump gets a sortable name with no characters the sanitiser would replace.
    val stamp = LocalDateTime.now().withNano(0).toString().replace(Regex("[^0-9]"), "").take(14)
    attachDump(store, visitId, rx.image(), "IBEX_$stamp.bin", ref)
}

private fun cmdIbexFile(store: FileStore, file: File, visitId: String, ref: Double?) {
    // The file's own name is used for the stored copy after `attachDump` sanitises it; the bytes
    // are parsed as text or binary by the same rule as a received dump.
    attachDump(store, visitId, file.readBytes(), file.name, ref)
}

// Walks through the Dropbox PKCE sign-in on the console and prints the server settings to use.
private fun cmdDropboxLink(appKey: String, appSecret: String) {
    // The PKCE verifier has to be the same one used for `authorizeUrl` and for `exchangeCode`; the
    // pasted code can only be exchanged together with it.
    val verifier = Dropbox.pkceVerifier()
    println("1. Open this page, signed in as the Northgate Service Dropbox account, and click Allow:\n")
    println("   " + Dropbox.authorizeUrl(appKey, verifier))
    println("\n2. Dropbox shows an access code. Paste it here and press Enter:")
    print("   code> ")
    // `readLine` returns null at end of input. `orEmpty` turns that into a blank code, which the
    // `require` on the next line rejects.
    val code = readLine()?.trim().orEmpty()
    require(code.isNotBlank()) { "no code entered" }
    // The exchange gives back a refresh token, which is what the server settings printed below
    // need, together with the app key and, when given, the secret.
    val refreshToken = Dropbox.exchangeCode(appKey, code, verifier, appSecret)
    // Reading the account name only confirms the link; if it fails, the link still stands and a
    // placeholder is printed instead.
    val who = runCatching { Dropbox(appKey, refreshToken, appSecret).accountName() }
        .getOrDefault("(account name not read)")
    println("\nLinked to: $who")
    println("\n3. Add these lines to /etc/ups-pm-server.env on the droplet and run: systemctl restart ups-pm-server\n")
    println("DROPBOX_APP_KEY=$appKey")
    // The secret line is printed only when --secret was given, matching what was used for the
    // exchange.
    if (appSecret.isNotBlank()) println("DROPBOX_APP_SECRET=$appSecret")
    println("DROPBOX_REFRESH_TOKEN=$refreshToken")
    println("# optional: DROPBOX_ROOT=/Customers   DROPBOX_INBOX=Incoming from app   DROPBOX_POLL_MINUTES=10   DROPBOX_IMPORT=1")
}

// Links a Microsoft account through the device-code flow; the settings go into envFile
// (replacing earlier MS_ lines) or, without one, are printed.
private fun cmdMsLink(clientId: String, tenant: String, envFile: File?) {
    // Device-code sign-in: the user approves on any other device, so this console never handles a
    // password.
    val code = MicrosoftGraph.startDeviceCode(clientId, tenant)
    println("1. On any phone or computer open  ${code.verificationUri}  and enter this code:\n")
    println("       ${code.userCode}\n")
    println("2. Sign in as the Northgate Service Microsoft 365 account and approve. Waiting (the code lasts ${code.expiresInSeconds / 60} minutes)...")
    // The value returned once the user has approved is used below as the refresh token written to
    // the settings.
    val refreshToken = MicrosoftGraph.waitForSignIn(clientId, tenant, code)
    val who = runCatching { MicrosoftGraph(clientId, tenant, refreshToken).accountName() }
        .getOrDefault("(account name not read)")
    println("\nLinked to: $who")
    if (envFile != null) {
        // Existing MS_CLIENT_ID, MS_TENANT and MS_REFRESH_TOKEN lines are dropped and the three
        // new ones appended. Relinking therefore replaces them rather than adding duplicates, and
        // all other lines keep their order.
        val kept = (if (envFile.isFile) envFile.readLines() else emptyList())
            .filterNot { it.startsWith("MS_CLIENT_ID=") || it.startsWith("MS_TENANT=") || it.startsWith("MS_REFRESH_TOKEN=") }
        // The file is rewritten whole with \n line endings and a trailing newline. If it did not
        // exist, it is created holding just the three lines.
        envFile.writeText(
            (kept + listOf("MS_CLIENT_ID=$clientId", "MS_TENANT=$tenant", "MS_REFRESH_TOKEN=$refreshToken"))
                .joinToString("\n") + "\n"
        )
        println("\nWritten to ${envFile.path}. Now run: systemctl restart ups-pm-server")
    } else {
        println("\n3. Add these lines to /etc/ups-pm-server.env on the droplet and run: systemctl restart ups-pm-server\n")
        println("MS_CLIENT_ID=$clientId")
        println("MS_TENANT=$tenant")
        println("MS_REFRESH_TOKEN=$refreshToken")
    }
}

// Builds the trend chart of one visit in every style and writes them all into one
// sample report, so the styles can be compared.
private fun cmdTrendSamples(store: FileStore, visitId: String, outFile: File?) {
    val v = store.loadVisit(visitId)
    val history = store.visitsFor(v.unitId)
    // Every style in `TrendChart.Style` gets a chart, so a style added there appears in the
    // samples without a change here.
    val styles = TrendChart.Style.entries
    val profile = assessmentProfile(store)
    // Heading letters follow the style order, so the first style is "Style A" and the third "Style
    // C", each with its label and blurb.
    val trends = styles.mapIndexed { i, s ->
        TrendChart.data(v, history, style = s,
            heading = "Style ${'A' + i}: ${s.label} (${s.blurb})", profile = profile)
    }
    // Without an output path, the sample goes into the visit's own folder, named after the visit's
    // report base name.
    val out = outFile ?: File(store.visitDir(v.id), "Trend styles - ${VisitJson.reportBaseName(v)}.docx")
    // The generator draws the history charts only with the outlook on, so the samples turn it on.
    out.writeBytes(ReportGenerator.default().generate(v.copy(outlookInReport = true), emptyMap(), null, trends))
    println("Samples: ${out.path}")
    // Only the first style's data is consulted for this summary line, both for availability and
    // for the test count.
    println(
        if (trends.first().available)
            "${styles.size} styles, ${trends.first().tests.size} tests on the current batteries"
        else "No chart: fewer than two tests on the current batteries"
    )
}

/**
 * Renders one label image: the QR code for `upspm://unit/<id>` on a 520x620
 * white card, with the customer and unit nickname (bold), make/series/model,
 * and the serial number (or the unit id when there is none).
 */
private fun qrLabel(u: UnitSnapshot): BufferedImage {
    val text = "upspm://unit/${u.unit.id}"
    // The QR matrix is requested at 420x420 and placed horizontally centred: (520 - 420) / 2 = 50
    // px from the left and 20 px from the top.
    val size = 420
    val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(
        text, com.google.zxing.BarcodeFormat.QR_CODE, size, size
    )
    val width = 520
    val height = 620
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, width, height)
    g.color = Color.BLACK
    val ox = (width - size) / 2
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
        // Only dark modules are painted; light modules stay on the white already filled in, and
        // each matrix cell is one pixel.
        if (matrix.get(x, y)) img.setRGB(ox + x, 20 + y, 0x000000)
    }
    g.setRenderingHint(
        java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
        java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON
    )
    // Draws one line of text centred across the card at baseline y.
    fun center(s: String, y: Int, f: Font) {
        g.font = f
        g.drawString(s, (width - g.fontMetrics.stringWidth(s)) / 2, y)
    }
    // Text baselines sit below the QR area: 20 + 420 + 50 = 490 for the name line, then 528 and
    // 562 for the next two.
    center((u.site.customerName + "  " + u.unit.nickname).trim(),
        20 + size + 50, Font("Arial", Font.BOLD, 30))
    // The make/series/model line is cut to 44 characters so it stays within the card width at this
    // font size.
    center((u.unit.make + " " + u.unit.series + " " + u.unit.model).trim().take(44),
        20 + size + 88, Font("Arial", Font.PLAIN, 22))
    // With no serial, the unit id is printed instead, so every label carries an identifier.
    val serial = u.unit.serialNumber
    center("Northgate Service  " + (if (serial.isBlank()) u.unit.id else "S/N $serial"),
        20 + size + 122, Font("Arial", Font.PLAIN, 20))
    g.dispose()
    return img
}

// Confirms a QR PNG actually decodes. Prints the file name, image size and decoded text.
private fun cmdQrCheck(png: File) {
    // `ImageIO.read` returns null when no reader recognises the file, and that becomes an error
    // naming the file.
    val img = ImageIO.read(png) ?: error("Not an image: $png")
    val pixels = IntArray(img.width * img.height)
    // All pixels are read as packed RGB ints, row by row, into one array for ZXing's luminance
    // source.
    img.getRGB(0, 0, img.width, img.height, pixels, 0, img.width)
    val source = com.google.zxing.RGBLuminanceSource(img.width, img.height, pixels)
    // TRY_HARDER makes the reader spend more effort, and POSSIBLE_FORMATS limits it to QR codes.
    val hints = mapOf(
        com.google.zxing.DecodeHintType.TRY_HARDER to true,
        com.google.zxing.DecodeHintType.POSSIBLE_FORMATS to
            listOf(com.google.zxing.BarcodeFormat.QR_CODE)
    )
    // A decode failure becomes null and prints as NOT DECODED, so a run over several files
    // (qr-check takes a list) does not stop at the first bad one.
    val decoded = runCatching {
        com.google.zxing.qrcode.QRCodeReader()
            .decode(com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(source)), hints)
            .text
    }.getOrNull()
    println("${png.name} (${img.width}x${img.height}) -> ${decoded ?: "NOT DECODED"}")
}

private fun cmdQr(store: FileStore, unitQuery: String, out: File) {
    val u = store.findUnit(unitQuery) ?: error("Unit '$unitQuery' not found")
    // The single label is written as PNG at its full 520x620 size.
    ImageIO.write(qrLabel(u), "png", out)
    println("QR label for ${u.site.customerName} / ${u.unit.nickname}: upspm://unit/${u.unit.id} -> ${out.path}")
}

// Lays the labels of every unit matching the filter out on one sheet, two per row.
private fun cmdQrSheet(store: FileStore, filter: String, out: File) {
    // The filter works like the one in units, case-insensitive on "customer nickname", but here it
    // is required and must match at least one unit.
    val units = store.listUnits().filter {
        (it.site.customerName + " " + it.unit.nickname).contains(filter, ignoreCase = true)
    }
    require(units.isNotEmpty()) { "No units match '$filter'" }
    val labels = units.map(::qrLabel)
    // At most two columns; a single matching unit gives a one-column sheet with no empty slot.
    val cols = minOf(2, labels.size)
    // Ceiling division: 5 labels in 2 columns gives (5 + 1) / 2 = 3 rows, the last one half
    // filled.
    val rows = (labels.size + cols - 1) / cols
    val w = labels[0].width
    val h = labels[0].height
    val pad = 40
    // With labels of 520x620 and 40 px padding, 5 labels give 2·520 + 3·40 = 1160 px by 3·620 +
    // 4·40 = 2020 px.
    val sheet = BufferedImage(cols * w + (cols + 1) * pad, rows * h + (rows + 1) * pad, BufferedImage.TYPE_INT_RGB)
    val g = sheet.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, sheet.width, sheet.height)
    // Label i goes to column i % cols and row i / cols, so labels fill left to right, then
    // downward, in the order `listUnits` returned.
    labels.forEachIndexed { i, l -> g.drawImage(l, pad + (i % cols) * (w + pad), pad + (i / cols) * (h + pad), null) }
    g.dispose()
    ImageIO.write(sheet, "png", out)
    units.forEach { println("  ${it.site.customerName} / ${it.unit.nickname}  ->  upspm://unit/${it.unit.id}") }
    println("Sheet with ${units.size} labels: ${out.path}")
}

// Checks the tokens of a report template and, when a sample visit is given,
// fills a sample report from it.
private fun cmdTemplateCheck(template: File, sample: Visit?, out: File?) {
    require(template.isFile) { "no such file: ${template.path}" }
    // `TemplateCheck` finds which tokens the template uses, which the app does not know, and which
    // are split across runs and so would not be replaced.
    val check = TemplateCheck.check(template.readBytes())
    println("Template: ${template.name}  (${check.parts.joinToString()})")
    println("Tokens used: ${check.used.size}")
    if (check.unknown.isNotEmpty())
        println("UNKNOWN, the app has no value for these (typo, or a field that does not exist):\n  " +
            check.unknown.joinToString("\n  ") { "{{$it}}" })
    if (check.split.isNotEmpty())
        println("SPLIT across Word runs, would print as text; retype each as one piece in Word:\n  " +
            check.split.joinToString("\n  ") { "{{$it}}" })
    if (check.unused.isNotEmpty())
        println("Not used by this template (fine): ${check.unused.joinToString(", ")}")
    // The verdict follows `check.ok`. Tokens the template leaves unused are listed above as fine,
    // not as problems.
    println(if (check.ok) "OK: every token is one the app fills." else "Fix the items above before the first report.")
    if (sample != null) {
        // Without --out, the sample goes next to the template as "<name> - sample.docx"; a
        // template path with no parent folder puts it in the working directory.
        val output = out ?: File(template.parentFile ?: File("."),
            template.nameWithoutExtension + " - sample.docx")
        // The sample is generated from this template with no photos, so photo slots show the
        // template's behaviour for missing images.
        output.writeBytes(ReportGenerator(template.readBytes()).generate(sample, emptyMap()))
        println("Sample report from visit ${sample.id}: ${output.path}")
    }
}

/**
 * Splits unit folders that mix more than one machine, moves the affected visits, fills blank job
 * numbers from the file name and rewrites unit records. Also lists reports saved twice.
 *
 * Dry run unless `--apply` is given. `--apply` writes an undo journal under [FileStore.root];
 * `--undo <file>` puts everything back from it. `--show <unit>` lists the visits of that unit's split.
 */
private fun cmdRepairUnits(store: FileStore, args: List<String>) {
    // --undo is handled first and returns at once; any other options given with it are ignored.
    val undo = option(args, "--undo")
    if (undo != null) {
        val visits = UnitRepair.undo(store, File(undo))
        println("Undone: $visits visit(s) put back, unit files restored")
        return
    }

    // The Dropbox state file is passed to the planner as raw text, or as an empty string when the
    // file does not exist.
    val stateFile = File(store.root, "dropbox-state.json")
    val plan = UnitRepair.plan(
        units = store.listUnits(),
        visits = UnitRepair.loadLight(store),
        dropboxState = if (stateFile.isFile) stateFile.readText() else "",
    )

    // --apply is removed before the --show scan, so "--show --apply u-1" still shows u-1. Several
    // --show flags collect several units.
    val show = args.filter { it != "--apply" }.let { a ->
        a.indices.filter { a[it] == "--show" }.mapNotNull { i -> a.getOrNull(i + 1) }
    }.toSet()

    for (s in plan.splits) {
        // With --show, only the chosen units' splits are printed; the totals below still cover the
        // whole plan.
        if (show.isNotEmpty() && s.unitId !in show) continue
        println("SPLIT ${s.unitId} into ${s.groups.size}:")
        for (g in s.groups) {
            // Distinct serial numbers of the group's visits, showing why the group was separated
            // from the rest.
            val uids = g.visits.map { it.unit.serialNumber }.distinct().joinToString()
            val offices = g.visits.mapNotNull { VisitJson.officeName(it) }.distinct().joinToString(" | ")
            println("  ${if (g.keeps) "keeps" else "new  "} ${g.unitId}  ${g.visits.size} visit(s)  SN $uids  ${g.visits.map { it.site.customerName }.distinct().joinToString(" | ")}  [$offices]")
            // Per-visit lines (date, id, job) are printed only for units named by --show.
            if (s.unitId in show) g.visits.sortedBy { it.startedAt }.forEach { v ->
                println("      ${v.startedAt.take(10)} ${v.id} job ${v.jobNumber}")
            }
        }
    }
    val workOrders = plan.moves.filter { it.workOrder }
    println()
    // New units are the groups that do not keep the original id. Work orders are counted
    // separately, and so are those not yet completed.
    println("Units split: ${plan.splits.size}; new units: ${plan.splits.sumOf { s -> s.groups.count { !it.keeps } }}; visits moved: ${plan.moves.size} (work orders ${workOrders.size}, not completed ${workOrders.count { !it.completed }})")
    workOrders.forEach { m -> println("  work order ${m.visitId} ${m.startedAt.take(10)} ${m.from} -> ${m.to}${if (m.completed) "" else " (open)"}  ${m.label}") }
    println("Blank job numbers read from the file name: ${plan.jobs.size}")
    // Records are tallied by the start of their "why" text, cut at " of" and then " from", so
    // reasons of the form "X of …" and "X from …" both count under "X".
    println("Unit records written: ${plan.records.size} (${plan.records.groupingBy { it.why.substringBefore(" of").substringBefore(" from") }.eachCount().entries.joinToString { "${it.value} ${it.key}" }})")
    println("dropbox-state.json entries keyed by a split unit: ${plan.stateRefs.size}${if (plan.stateRefs.isEmpty()) " (it maps paths to visit ids; nothing follows)" else ": ${plan.stateRefs.joinToString()}"}")
    val dups = UnitRepair.duplicates(store)
    // Each duplicate group of n visits adds n - 1 to the count of extra visits; duplicates are
    // only listed here, never removed.
    println("One report saved twice (same unit, day and readings; listed, not removed): ${dups.size} group(s), ${dups.sumOf { it.size - 1 }} extra visit(s)")
    dups.forEach { g -> println("  ${g.first().unitId} ${g.first().startedAt.take(10)}  ${g.joinToString { it.id }}") }

    // Without --apply the command always ends after the report, saying either that there is
    // nothing to do or that this was a dry run.
    if ("--apply" !in args) { println(if (plan.empty) "Nothing to do." else "Dry run: nothing changed. Add --apply to carry it out."); return }
    if (plan.empty) { println("Nothing to do."); return }
    // Colons are stripped from the timestamp so it can be used in a file name on Windows.
    val stamp = LocalDateTime.now().withNano(0).toString().replace(":", "")
    val journal = File(store.root, "repair-units-$stamp.json")
    // `apply` receives the same plan object that was printed, so the changes made are the ones
    // listed above, and the journal records how to reverse them.
    UnitRepair.apply(store, plan, journal, now = LocalDateTime.now().withNano(0).toString())
    println("Applied. Undo journal: ${journal.path} (pmtool repair-units --undo \"${journal.path}\")")
}

/**
 * Fills readings and fields from `key=value` pairs (the set keys in USAGE) and saves the visit.
 * Each key becomes the core's visit edit for that field, so the edit does what the tablet's does
 * (sources stamped, derived state refreshed); the whole engineer list, which the edits only set
 * one slot at a time, is set directly. Nothing is saved when any pair is not understood.
 */
private fun cmdSet(store: FileStore, visitId: String, pairs: List<String>) {
    // The visit is loaded before the usage check, so an unknown visit id is reported even when no
    // pairs were given.
    val v = store.loadVisit(visitId)
    require(pairs.isNotEmpty()) { "usage: pmtool set <visitId> key=value ..." }
    var engineers: List<String>? = null
    // Each pair becomes one edit operation. The engineers key yields null and is dropped by
    // `mapNotNull`, while every other pair is validated; any bad pair throws before anything is
    // saved.
    val ops = pairs.mapNotNull { pair ->
        val eq = pair.indexOf('=')
        // `eq > 0` rejects both a pair with no "=" and a pair that starts with "=", since a key
        // name is required.
        require(eq > 0) { "Expected key=value, got '$pair'" }
        val key = pair.substring(0, eq).trim()
        // Only the first "=" splits the pair, so values may themselves contain "=": memo=a=b sets
        // the memo to "a=b".
        val value = pair.substring(eq + 1).trim()
        // The part after the prefix names the reading, item, flag or string.
        fun rest(prefix: String) = key.removePrefix(prefix).also {
            require(it.isNotBlank()) { "No name after '$prefix' in '$pair'" }
        }
        fun field(path: String) = VisitEdits.Op("field", path = path, value = value)
        when {
            // For example, p.input_volts=486V becomes a "param" operation with id input_volts and
            // value 486V.
            key.startsWith("p.") -> VisitEdits.Op("param", id = rest("p."), value = value)
            key == "job" -> field("jobNumber")
            key == "contract" -> field("contractNumber")
            key == "engineers" -> {
                // "A, B,,C" gives [A, B, C]; an empty value clears the list.
                engineers = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                // No operation is produced; the list is applied directly to the visit below, and
                // if engineers= appears twice the last one wins.
                null
            }
            key == "manager" -> field("manager")
            key == "decibel" -> field("decibelLevel")
            key == "runtime" -> field("estimatedRuntime")
            key == "memo" -> field("memo")
            key.startsWith("notes.") -> VisitEdits.Op("note", path = rest("notes."), value = value)
            key == "recommendations" -> VisitEdits.Op("note", path = "recommendations", value = value)
            key == "action" -> VisitEdits.Op("note", path = "actionRequired", value = value)
            // For example, flag.one_line=Y becomes a field edit of path headerFlags.one_line with
            // value Y.
            key.startsWith("flag.") -> field("headerFlags." + rest("flag."))
            key.startsWith("ck.") -> VisitEdits.Op("checklist", id = rest("ck."), value = value)
            // For example, ref.A=2.8 sets the reference impedance of string A through the same
            // edit the app uses.
            key.startsWith("ref.") -> VisitEdits.Op("stringReference", label = rest("ref."), value = value)
            else -> throw IllegalArgumentException("Unknown key '$key' (see the set keys in pmtool help)")
        }
    }
    // The context gives the edits what the app has when it makes them: the previous visit, the
    // visit this one was carried over from, the unit's history, the profile and the unit as the
    // visit holds it.
    val ctx = VisitEdits.Context(
        previous = store.previousVisit(v.unitId, v.id),
        // The visit this one was carried over from, when it is still on file.
        carriedFrom = v.carriedOverFromVisitId.takeIf { it.isNotBlank() }
            ?.let { runCatching { store.loadVisit(it) }.getOrNull() },
        unitVisits = store.visitsFor(v.unitId),
        profile = assessmentProfile(store),
        unitAtOpen = v.unit,
    )
    // The engineer list is set before the operations run, so any derived state the edits refresh
    // sees the new list.
    val edited = VisitEdits.apply(engineers?.let { v.copy(engineers = it) } ?: v, ops, ctx)
    store.saveVisit(edited)
    // The count is of the pairs given, including an engineers pair that produced no operation.
    println("Set ${pairs.size} value(s) on ${v.id}")
}

private fun cmdChecklist(store: FileStore, visitId: String) {
    val v = store.loadVisit(visitId)
    val existing = v.checklist.associateBy { it.itemId }
    // The result follows the order of `Checklist.items`, with one entry per item. Stored entries
    // whose item id is not in that list are dropped when saving.
    val filled = Checklist.items.map { item ->
        val entry = existing[item.id] ?: ChecklistEntry(itemId = item.id)
        // An entry that already has a comment is left alone. A blank one takes the item's first
        // quick pick, or "Good" when the item has none.
        if (entry.comment.isNotBlank()) entry
        else entry.copy(comment = item.quickPicks.firstOrNull() ?: "Good")
    }
    store.saveVisit(v.copy(checklist = filled))
    println("Checklist: ${filled.count { it.comment.isNotBlank() }}/${Checklist.items.size} comments set")
}

/** OpenRouter client from the OPENROUTER_API_KEY environment variable. */
private fun openRouter(): OpenRouter {
    // The key is trimmed, so a value set with stray spaces still works, and a blank value counts
    // as unset.
    val key = System.getenv("OPENROUTER_API_KEY")?.trim().orEmpty()
    require(key.isNotEmpty()) { "Set the OPENROUTER_API_KEY environment variable first" }
    // PMTOOL_OPENROUTER_URL (the full chat-completions address) points the client at a stand-in.
    val endpoint = System.getenv("PMTOOL_OPENROUTER_URL")?.trim()?.takeIf { it.isNotEmpty() }
    return if (endpoint == null) OpenRouter(key) else OpenRouter(key, endpoint = endpoint)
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
    // The forecast uses the unit's whole visit history and the profile; its facts are printed
    // together with the draft's below.
    val outlook = BatteryForecast.forVisit(v, store.visitsFor(v.unitId), profile = profile)
    // The draft's outlook is the forecast text (none on repairs, call-outs, battery jobs and
    // PDUs), so the printed notes and the saved notes use one outlook.
    val d = Narrative.draft(v, previous = prev, profile = profile, forecast = outlook)

    // The draft is printed section by section before any AI step, so the data-driven text is
    // always visible for comparison.
    println("Inspection: ${d.inspection}\n")
    println("Measurements and adjustments: ${d.measurements}\n")
    println("Batteries: ${d.batteries}\n")
    println("Battery outlook: ${d.outlook}\n")
    println("Checklist: ${d.checklist}\n")
    println("Event log: ${d.events}\n")
    println("Facts used:")
    (d.facts + outlook.facts).forEach { println("  - $it") }

    // Offline notes come from the data-driven draft, with the forecast text as the outlook.
    // These start as the data-driven draft and are replaced only when the model reply was
    // accepted, so applying without AI or after a rejection saves the draft.
    var notes = NotesPolisher.fallback(d)
    // Recommendations and action start from the draft and change only when a model reply is
    // accepted.
    var recommendations = d.recommendations
    var action = d.actionRequired
    println(
        "Customer recommendations: ${recommendations.ifBlank { "No Recommendations" }}\n" +
            "Action required: ${action.ifBlank { "No Action Required" }}\n",
    )

    // Only --ai needs the API key. Without it, `openRouter` is never called and the command works
    // offline.
    if (ai) {
        val r = NotesPolisher.polish(
            openRouter = openRouter(),
            visit = v,
            draft = d,
            lastVisitNotes = prev?.serviceNotes,
            previous = prev,
        )
        // `usedModel` is false when the reply was rejected; the reason is printed and the draft
        // stays in place.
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
            // A rejected reply is not an error, so --apply still saves the data-driven draft.
            println("\nAI reply rejected (${r.rejectedReason}); keeping the data-driven draft.")
        }
    }

    // Without --apply nothing is saved; the command only prints.
    if (apply) {
        // Blank recommendation or action text is stored as the explicit "No ..." phrases, matching
        // what was printed above.
        // The repair sections and parts are the technician's, never drafted: a blank one keeps
        // the visit's text. The drafted fields are recorded as the app's, so later drafting and
        // AI suggestions may replace them.
        val saved = v.copy(
            serviceNotes = RepairNotes.SECTIONS.fold(notes.copy(parts = notes.parts.ifEmpty { v.serviceNotes.parts })) { n, (k, _) ->
                RepairNotes.with(n, k, RepairNotes.text(n, k).ifBlank { RepairNotes.text(v.serviceNotes, k) })
            },
            customerRecommendations = recommendations.ifBlank { "No Recommendations" },
            actionRequired = action.ifBlank { "No Action Required" })
        // Each field in `NotesOwner.FIELDS` is passed back through `written` with its current
        // text, marking the drafted text as the app's before the single save.
        store.saveVisit(NotesOwner.FIELDS.fold(saved) { acc, key -> NotesOwner.written(acc, key, NotesOwner.text(acc, key)) })
        println("Applied to ${v.id}")
    }
}

private fun cmdReadPhoto(store: FileStore, layoutOrVisit: String, photo: File, modelOverride: String?) {
    // Without --model, the library's vision model is used.
    val model = modelOverride ?: OpenRouter.VISION_MODEL
    // A known layout key is used directly; anything else is treated as a visit id and its unit's
    // layout is loaded from the data directory in use.
    val layout = if (ParameterLayouts.keys.contains(layoutOrVisit)) layoutOrVisit
    else store.loadVisit(layoutOrVisit).unit.parameterLayout
    // The photo is checked only after the layout is resolved, so an unknown visit id is reported
    // before a missing photo.
    require(photo.exists()) { "No such photo ${photo.path}" }

    // Downscale to at most 1600 px on the long side and re-encode as JPEG.
    val img = javax.imageio.ImageIO.read(photo) ?: error("Could not decode ${photo.name}")
    // The scale is capped at 1.0, so small photos are never enlarged. A 4000x3000 photo gives 1600
    // / 4000 = 0.4, that is 1600x1200.
    val scale = minOf(1.0, 1600.0 / maxOf(img.width, img.height))
    // `coerceAtLeast(1)` keeps a very thin image from scaling to zero width or height, which
    // `BufferedImage` would reject.
    val w = (img.width * scale).toInt().coerceAtLeast(1)
    val h = (img.height * scale).toInt().coerceAtLeast(1)
    // An RGB buffer without alpha is used because the JPEG writer below cannot write images that
    // have an alpha channel.
    val out = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
    out.createGraphics().run {
        drawImage(img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null)
        dispose()
    }
    val buffer = java.io.ByteArrayOutputStream()
    javax.imageio.ImageIO.write(out, "jpg", buffer)
    val bytes = buffer.toByteArray()

    println("Reading ${photo.name} (${w}x$h) with $model for layout $layout...")
    // The elapsed time is printed in seconds with decimals, for example "(3.25 s)".
    val t0 = System.currentTimeMillis()
    val r = DisplayReader.read(
        openRouter(), layout, bytes, model)
    println("  (${(System.currentTimeMillis() - t0) / 1000.0} s)")

    // An empty result prints the model's note on the same line; the note is also printed once more
    // after the readings.
    if (r.readings.isEmpty()) println("No readings found." + if (r.notes.isNotBlank()) " Model note: ${r.notes}" else "")
    r.readings.forEach { println("  ${it.id} = ${it.value}   [${it.confidence}]") }
    if (r.notes.isNotBlank()) println("Model note: ${r.notes}")
    // Values containing spaces are quoted so they survive as one shell argument; each id takes
    // the p. prefix that set expects for readings.
    println("Apply with: pmtool set <visitId> " + r.readings.joinToString(" ") {
        // A value containing whitespace is quoted, so "12 A" for id battery_current prints as
        // p.battery_current="12 A".
        if (it.value.any(Char::isWhitespace)) "p.${it.id}=\"${it.value}\"" else "p.${it.id}=${it.value}"
    })
}

private fun cmdCompare(store: FileStore, visitId: String) {
    val v = store.loadVisit(visitId)
    // `return println(...)` prints the message and ends the command when the unit has no earlier
    // visit.
    val prev = store.previousVisit(v.unitId, v.id) ?: return println("No previous visit for this unit")
    println("Compared with ${ReportTokens.formatDate(prev.startedAt)} (job ${prev.jobNumber}):")
    // `Comparison.compare` returns only the changes above its thresholds, so an empty list means
    // nothing notable changed, not that the data is identical.
    val changes = Comparison.compare(prev, v)
    if (changes.isEmpty()) println("  no changes above thresholds")
    else changes.forEach { println("  - ${it.message}") }
}

private fun cmdReport(store: FileStore, visitId: String, open: Boolean, trend: Boolean, style: String?) {
    // `WorkOrderTime.resolved` adjusts the visit against the unit's history before anything else
    // reads it, so the report and its file name use the resolved visit.
    val visit = store.loadVisit(visitId).let { WorkOrderTime.resolved(it, store.visitsFor(it.unitId)) }
    val dir = store.visitDir(visit.id)
    // Photos whose file is missing or cannot be decoded are skipped rather than failing the
    // report. The others are keyed by photo id, with the type taken from the file extension.
    val photos = visit.photos.mapNotNull { p ->
        val f = FileStore.photoFile(dir, p.file)?.takeIf { it.exists() } ?: return@mapNotNull null
        val img = javax.imageio.ImageIO.read(f) ?: return@mapNotNull null
        p.id to ReportGenerator.ReportImage(f.readBytes(), img.width, img.height,
            if (f.name.endsWith(".png", true)) "image/png" else "image/jpeg")
    }.toMap()
    val sigFile = File(dir, "signature.png")
    // The signature is optional; without signature.png the generator gets null.
    val sig = if (sigFile.exists()) javax.imageio.ImageIO.read(sigFile).let {
        ReportGenerator.ReportImage(sigFile.readBytes(), it.width, it.height, "image/png")
    } else null
    // The report goes into the visit's folder under its report base name, replacing an earlier
    // report of the same name.
    val target = File(dir, VisitJson.reportBaseName(visit) + ".docx")
    // A trend chart is built only with --trend; --style picks its style, parsed by
    // `TrendChart.Style.parse`.
    val chart = if (trend) TrendChart.data(
        visit, store.visitsFor(visit.unitId),
        style = TrendChart.Style.parse(style),
        profile = assessmentProfile(store)) else null
    // The unit's full visit history is passed for the outlook chart and the report itself; the
    // screenshot section is loaded from the visit folder.
    target.writeBytes(ReportGenerator.default().generate(visit, photos, sig, listOfNotNull(chart), GenerexSection.load(dir, visit),
        outlook = OutlookChart.data(visit, store.visitsFor(visit.unitId), profile = assessmentProfile(store)),
        history = store.visitsFor(visit.unitId)))
    println("Report: ${target.path}")
    // The trend message reports a skip in two cases: when the visit has `outlookInReport` off, and
    // when fewer than two tests exist on the current batteries.
    if (chart != null) println(
        // The generator draws the history charts only on a visit with the outlook in its report.
        if (!visit.outlookInReport) "Trend chart skipped: the visit does not have the outlook in its report (outlookInReport)"
        else if (chart.available) "Trend chart (${chart.style.key}): ${chart.tests.size} tests on the current batteries"
        else "Trend chart skipped: fewer than two tests on the current batteries")
    if (open) {
        // `cmd /c start` opens the report with the program associated with .docx. The empty
        // argument is the window title that start takes before a path.
        ProcessBuilder("cmd", "/c", "start", "", target.path).start()
    }
}

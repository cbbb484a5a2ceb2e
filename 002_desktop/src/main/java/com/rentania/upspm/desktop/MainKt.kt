package com.rentania.upspm.desktop

import com.fazecast.jSerialComm.SerialPort
import com.rentania.upspm.core.legacy.DocxText
import com.rentania.upspm.core.visit.FileStore
import java.io.File
import kotlin.system.exitProcess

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

/** Maps a command word to its handler and runs it. */
private fun run(store: FileStore, cmd: String, argList: List<String>) {
    // Every command reads its own arguments by position; a missing required argument throws from
    // first() or the list index rather than printing usage, except for the commands that call
    // error() with their own usage line.
    when (cmd) {
        "dropbox-link" -> cmdDropboxLink(
            argList.firstOrNull() ?: error("usage: pmtool dropbox-link <app key> [--secret <app secret>]"),
            option(argList, "--secret") ?: "",
        )
        "read-photo" -> cmdReadPhoto(argList[0], File(argList[1]), option(argList, "--model"))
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
                // Only --strict turns red findings into a failure; without it the audit just
                // prints, so a release gate must pass --strict.
                throw IllegalStateException("${t.red} visit(s) with red findings")
            }
        }
        "help", "-h", "--help", "?" -> println(USAGE)
        "qr" -> cmdQr(store, argList[0], File(argList[1]))
        "new" -> cmdNew(store, argList.first())
        "set" -> cmdSet(store, argList.first(), argList.drop(1))
        "dump" -> {
            // Dumps the raw tables of any docx so the importer's view of a report can be inspected
            // row by row.
            val t = DocxText.read(File(argList[0]).readBytes())
            t.tables.forEachIndexed { i, table ->
                println("=== table ${i + 1}: ${table.size} rows ===")
                // Rows and tables are numbered from 1 in the output to match how they are counted
                // in Word.
                table.forEachIndexed { r, row ->
                    // line breaks inside a cell would split the row over several output lines
                    println("  r${r + 1}: ${row.joinToString(" | ") { it.replace("\r", "\u21b5").replace("\u000B", "\u21b5") }}")
                }
            }
            // Only the number of chart workbooks is printed, since their contents are binary.
            println("=== chart captions: ${t.chartCaptions} ; workbooks: ${t.chartWorkbooks.size}")
        }
        "ibex" -> cmdIbex(store, argList[0], argList[1], option(argList, "--ref")?.toDoubleOrNull())
        "show" -> cmdShow(store, argList.first())
        "merge" -> {
            // The count comes back from the store, so zero means the source unit had no visits,
            // not that the merge failed.
            val n = store.mergeUnits(argList[0], argList[1])
            println("Moved $n visit(s) from ${argList[0]} to ${argList[1]}")
        }
        "ports" -> SerialPort.getCommPorts().forEach {
            // Prints the system name the ibex command expects, such as COM3, beside the readable
            // description.
            println("${it.systemPortName}  ${it.descriptivePortName}")
        }
        "units" -> cmdUnits(store, argList.firstOrNull())
        "checklist" -> cmdChecklist(store, argList.first())
        "compare" -> cmdCompare(store, argList.first())
        "generex-read" -> cmdGenerexRead(store, argList) { openRouter() }
        "ibex-file" -> cmdIbexFile(store, File(argList[0]), argList[1], option(argList, "--ref")?.toDoubleOrNull())
        "ms-link" -> {
            // A leading option is not taken as the client id, so "ms-link --tenant x" fails with
            // the usage line instead of linking with "--tenant" as the id.
            val clientId = argList.firstOrNull()?.takeIf { !it.startsWith("--") }
                ?: error("usage: pmtool ms-link <client id> [--tenant <tenant id>] [--env /etc/ups-pm-server.env]")
            cmdMsLink(
                clientId,
                option(argList, "--tenant") ?: "organizations",
                option(argList, "--env")?.let { File(it) },
            )
        }
        "template-check" -> {
            // The template path is required; the sample visit and output file are optional and
            // stay null when absent.
            val template = File(
                argList.firstOrNull()
                    ?: error("usage: pmtool template-check <template.docx> [--visit <id>] [--out <sample.docx>]")
            )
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

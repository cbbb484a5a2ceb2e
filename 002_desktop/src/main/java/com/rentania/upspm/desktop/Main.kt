package com.rentania.upspm.desktop

import com.rentania.upspm.core.visit.FileStore
import java.io.File
import kotlin.system.exitProcess

private val DEFAULT_DATA: File = File(System.getProperty("user.home"), "Documents/UPS-PM-Data")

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
    val dataIdx = argList.indexOf("--data")
    val store = if (dataIdx >= 0) {
        val f = File(argList[dataIdx + 1])
        // The higher index is removed first so that dataIdx still points at the flag. The --data
        // option may appear anywhere and is stripped before the command is taken from the front.
        argList.removeAt(dataIdx + 1); argList.removeAt(dataIdx)
        FileStore(f)
    } else {
        FileStore(DEFAULT_DATA)
    }
    // No command given: stay open at an interactive prompt.
    if (argList.isEmpty()) { interactive(store); return }

    val cmd = argList.removeAt(0)
    try {
        run(store, cmd, argList)
    } catch (e: Exception) {
        // A null message falls back to the exception's own text, so the line is never "Error:
        // null".
        System.err.println("Error: ${e.message ?: e}")
        exitProcess(1)
    }
}

/** The prompt loop used when no command is given: a banner, the update box and the
 *  menu, then one command per line until quit or end of input. */
private fun interactive(store: FileStore) {
    // An unreadable or missing data folder shows 0 here instead of stopping the prompt from
    // opening.
    val units = runCatching { store.listUnits().size }.getOrDefault(0)
    val visits = runCatching { store.listVisits().size }.getOrDefault(0)
    val notice = SelfUpdate.startupNotice()
    println()
    println(updateBox(notice))
    // A blank version is left out of the banner entirely.
    val version = SelfUpdate.own.version.takeIf(String::isNotBlank)?.let { " (Version $it)" } ?: ""
    println("  UPS PM tool$version  |  data folder: ${store.root}  |  $units units, $visits visits")
    println(MENU)

    while (true) {
        print("pmtool> ")
        // print adds no newline, so the prompt is flushed to appear before input is read.
        System.out.flush()
        val raw = readlnOrNull() ?: break            // end of input
        // Drop a leading byte-order mark.
        val line = raw.removePrefix("\uFEFF").trim()
        if (line.isEmpty()) continue
        val parts = splitArgs(line)
        when (parts.first().lowercase()) {
            "quit", "exit", "q", "close" -> break
            "menu" -> { println(updateBox(notice)); println(MENU) }
            "update", "u" -> {
                try {
                    // A true result ends the prompt loop so this window closes. A false result,
                    // such as a declined update, returns to the prompt.
                    if (SelfUpdate.run(parts.contains("--force"))) break
                } catch (e: Exception) {
                    println("Update failed: ${e.message ?: e}")
                }
            }
            else -> try {
                // Commands typed here are lowercased before dispatch, unlike the one passed on the
                // command line. Any failure is printed and the loop goes on, rather than exiting
                // as main does.
                run(store, parts.first().lowercase(), parts.drop(1).toMutableList())
            } catch (e: Exception) {
                println("Error: ${e.message ?: e}")
            }
        }
        // A blank line separates each command's output from the next prompt.
        println()
    }
}

/** Split a typed line the way a shell would, so paths with spaces survive. */
private fun splitArgs(line: String): List<String> {
    val out = mutableListOf<String>()
    val cur = StringBuilder()
    var quote: Char? = null
    for (c in line) {
        when {
            // Inside a quote every character, including the other quote kind and whitespace, is
            // kept as text. There are no escapes. An unclosed quote keeps the rest of the line as
            // one token, and a quoted part next to plain text joins the same token.
            quote != null -> if (c == quote) quote = null else cur.append(c)
            c == '"' || c == '\'' -> quote = c
            // Runs of whitespace split only once, and an empty quoted pair such as "" adds no
            // token because the buffer is still empty here.
            c.isWhitespace() -> if (cur.isNotEmpty()) { out.add(cur.toString()); cur.clear() }
            else -> cur.append(c)
        }
    }
    if (cur.isNotEmpty()) out.add(cur.toString())
    return out
}

/** The update box, with whatever the check found inside it. */
fun updateBox(notice: String?): String {
    // A null notice leaves only the fixed update line in the box.
    val inside = listOfNotNull("[ U ]  Check for updates   (type u and press Enter)", notice)
    // The +4 makes room for two spaces of padding on each side. For example, a longest line of 10
    // characters gives width 14: a rule of 14 dashes, and rows of "|", 2 spaces, the line padded
    // to 10, 2 spaces and "|".
    val width = inside.maxOf { it.length } + 4
    val rule = "  +" + "-".repeat(width) + "+"
    return buildList {
        add(rule)
        for (line in inside) add("  |  ${line.padEnd(width - 4)}  |")
        add(rule)
    }.joinToString(System.lineSeparator())
}

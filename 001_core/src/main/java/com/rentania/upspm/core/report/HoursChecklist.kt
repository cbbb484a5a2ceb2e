package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.LaborHours
import java.time.LocalDate
import java.util.Locale

/**
 * Technician Hours Checklist workbook (xlsx).
 *
 * The raw sheet XML is patched directly: column-A labels are read, and column-B values,
 * the Notes line and the SUM total are rewritten in place, so every other part of the
 * sheet is left byte-for-byte. Values are set as inline strings/numbers; sharedStrings.xml
 * is only read, never written.
 */
object HoursChecklist {
    private const val SHEET = "xl/worksheets/sheet1.xml"
    private const val STRINGS = "xl/sharedStrings.xml"
    private const val WORKBOOK = "xl/workbook.xml"

    fun isChecklist(fileName: String) =
        fileName.endsWith(".xlsx", true) && fileName.contains("checklist", true)

    /** Display names in the checklist's technician-name rows, in row order. */
    fun names(xlsx: ByteArray): List<String> {
        val pkg = OpcPackage.read(xlsx)
        val strings = sharedStrings(pkg)
        return nameRows(pkg.text(SHEET), strings).map { it.second }
    }

    /**
     * Return a copy of [xlsx] filled from [hours] (Company / Job / Date plus one hour value
     * per matched name row). A name row with no positive hours that matches a name in
     * [previous] is blanked. A name in [hours] with no matching row goes in Notes; when there
     * is none, the Notes line is cleared if some name in [previous] has no row on the sheet.
     * The SUM total over the name rows is set to the sum of the positive [hours], and the
     * workbook is marked to recalculate on load.
     */
    fun fill(
        xlsx: ByteArray,
        company: String,
        jobNumber: String,
        date: LocalDate?,
        hours: Map<String, Double>,
        previous: Collection<String> = emptyList(),
    ): ByteArray {
        val pkg = OpcPackage.read(xlsx)
        val strings = sharedStrings(pkg)
        var sheet = pkg.text(SHEET)
        val rows = nameRows(sheet, strings)
        val labels = labelRows(sheet, strings)

        // Each entry is removed once it fills a row, so it fills at most one row; whatever remains
        // unmatched goes to Notes.
        val pending = hours.filterValues { it > 0.0 }.toMutableMap()
        for ((row, name) in rows) {
            // The first entry whose letters match wins. "J. Smith" and "jsmith" are the same name
            // here.
            val key = pending.keys.firstOrNull { sameName(it, name) }
            if (key != null) {
                sheet = setNumber(sheet, "B$row", pending[key]!!)
                pending.remove(key)
            } else if (previous.any { sameName(it, name) }) {
                // No hours for this name now, but it was filled before: clear the old value.
                sheet = setBlank(sheet, "B$row")
            }
        }

        labels["company name"]?.let { if (company.isNotBlank()) sheet = setText(sheet, "B$it", company) }
        labels["job number"]?.let { if (jobNumber.isNotBlank()) sheet = setText(sheet, "B$it", jobNumber) }
        labels["date"]?.let { row ->
            date?.let { sheet = setText(sheet, "B$row", String.format(Locale.US, "%02d/%02d/%d", it.monthValue, it.dayOfMonth, it.year)) }
        }
        labels["notes:"]?.let { row ->
            when {
                // Notes text goes in column A of the row below the "Notes:" label.
                pending.isNotEmpty() -> sheet = setText(
                    sheet, "A${row + 1}",
                    pending.entries.joinToString("; ") { "${it.key} ${fmt(it.value)} h" },
                )
                // A previous name without a row would have been written to Notes earlier;
                // nothing is unmatched now, so clear that line.
                previous.any { p -> rows.none { sameName(it.second, p) } } ->
                    sheet = setBlank(sheet, "A${row + 1}")
            }
        }

        // The total counts every positive hour, including names that only went to Notes, so it can
        // exceed the sum of the filled rows.
        val total = hours.values.filter { it > 0.0 }.sum()
        Regex("""<c r="([A-Z]+\d+)"([^>]*)><f>SUM\(B(\d+):B(\d+)\)</f><v>[^<]*</v></c>""")
            .find(sheet)?.let { m ->
                val (ref, attrs, from, to) = m.destructured
                // Rewrite the total only when the SUM range covers every name row, so a formula
                // over some other block is left untouched.
                if (rows.isNotEmpty() && rows.first().first >= from.toInt() && rows.last().first <= to.toInt())
                    sheet = sheet.replace(
                        m.value,
                        """<c r="$ref"$attrs><f>SUM(B$from:B$to)</f><v>${fmt(total)}</v></c>""",
                    )
            }
        pkg.put(SHEET, sheet)

        var wb = pkg.text(WORKBOOK)
        // Any existing fullCalcOnLoad is stripped before adding it, so the attribute never appears
        // twice; group 2 keeps a self-closing tag self-closing.
        wb = if (wb.contains("<calcPr")) wb.replace(Regex("""<calcPr([^>]*?)(\s*/?)>""")) {
            val a = it.groupValues[1].replace(Regex("""\s*fullCalcOnLoad="[^"]*""""), "")
            """<calcPr$a fullCalcOnLoad="1"${it.groupValues[2]}>"""
        } else wb.replace("</workbook>", """<calcPr fullCalcOnLoad="1"/></workbook>""")
        pkg.put(WORKBOOK, wb)

        // The chain part, its content-type override and its workbook relationship are removed
        // together, so no reference points at a missing part.
        if (pkg.has("xl/calcChain.xml")) {
            pkg.parts.remove("xl/calcChain.xml")
            pkg.put("[Content_Types].xml", pkg.text("[Content_Types].xml").replace(Regex("""<Override[^>]*calcChain\.xml"[^>]*/>"""), ""))
            pkg.put("xl/_rels/workbook.xml.rels", pkg.text("xl/_rels/workbook.xml.rels").replace(Regex("""<Relationship[^>]*calcChain\.xml"[^>]*/>"""), ""))
        }
        return pkg.toBytes()
    }

    /**
     * A canonical identity for a day's hours: the named positive-hour rows, one per
     * normalized name, sorted by normalized name and serialized as "Name=hours;Name=hours".
     * The same technicians at the same hours produce the same key.
     */
    fun key(hours: List<LaborHours>): String = hours
        .filter { it.hours > 0.0 && it.name.isNotBlank() }
        .map { it.name.trim() to it.hours }
        .distinctBy { norm(it.first) }
        .sortedBy { norm(it.first) }
        .joinToString(";") { "${it.first}=${fmt(it.second)}" }

    /** Technician names carried in a [key]. */
    fun keyNames(key: String): List<String> = key.split(';')
        .map { it.substringBeforeLast('=').trim() }
        .filter { it.isNotBlank() }

    /** Names match when their letters match, ignoring case and everything else. */
    fun sameName(a: String, b: String) = norm(a) == norm(b)

    /**
     * Only ASCII letters survive: "O'Brien, J." becomes "obrienj". Accented letters are dropped.
     */
    private fun norm(s: String) = s.lowercase().replace(Regex("[^a-z]"), "")
    /**
     * Whole values print without decimals, others round to two places with trailing zeros dropped:
     * 8.0 gives "8", 7.50 gives "7.5", 7.333 gives "7.33".
     */
    private fun fmt(h: Double) = if (h == h.toLong().toDouble()) h.toLong().toString()
        else "%.2f".format(Locale.US, h).trimEnd('0').trimEnd('.')

    private fun sharedStrings(pkg: OpcPackage): List<String> {
        if (!pkg.has(STRINGS)) return listOf()
        return Regex("""<si>([\s\S]*?)</si>""").findAll(pkg.text(STRINGS)).map { m ->
            Xml.unescape(Regex("<[^>]+>").replace(m.groupValues[1], ""))
        }.toList()
    }

    private fun cellText(attrs: String, inner: String, strings: List<String>): String {
        // For t="s" the value is an index into the shared strings. A bad or out-of-range index
        // reads as "".
        val t = Regex("""\bt="(\w+)"""").find(attrs)?.groupValues?.get(1)
        val v = Regex("<v>([^<]*)</v>").find(inner)?.groupValues?.get(1).orEmpty()
        return when (t) {
            "s" -> strings.getOrElse(v.toIntOrNull() ?: -1) { "" }
            "inlineStr" -> Xml.unescape(Regex("<t[^>]*>([^<]*)</t>").find(inner)?.groupValues?.get(1).orEmpty())
            else -> v
        }
    }
    /**
     * Group 4 is empty for a self-closing cell, and columnA skips such cells as having no value.
     */
    private val CELL = Regex("""<c r="([A-Z]+)(\d+)"([^>]*?)(?:/>|>([\s\S]*?)</c>)""")

    private fun columnA(sheet: String, strings: List<String>): List<Pair<Int, String>> =
        CELL.findAll(sheet).filter { it.groupValues[1] == "A" && it.groupValues[4].isNotEmpty() }
            .map { it.groupValues[2].toInt() to cellText(it.groupValues[3], it.groupValues[4], strings).trim() }
            .filter { it.second.isNotBlank() }.toList()

    /**
     * Contiguous "● Name" rows after the "Technician Name" header; stops at the first gap,
     * blank name, or a "work sheet" or "total" row.
     */
    private fun nameRows(sheet: String, strings: List<String>): List<Pair<Int, String>> {
        val a = columnA(sheet, strings)
        val start = a.indexOfFirst { it.second.equals("Technician Name", true) }
        if (start < 0) return emptyList()
        val names = mutableListOf<Pair<Int, String>>()
        // A row number that breaks the +1 sequence ends the list, so a skipped sheet row stops the
        // names.
        var expect = a[start].first + 1
        for ((row, text) in a.drop(start + 1)) {
            if (row != expect) break
            val name = text.trimStart('●', '•', '-', ' ').trim()
            if (name.isBlank() || name.contains("work sheet", true) || name.contains("total", true)) break
            names += row to name; expect = row + 1
        }
        return names
    }

    /**
     * Keys are the whole lowercased label. With a duplicate label, the last row wins.
     */
    private fun labelRows(sheet: String, strings: List<String>): Map<String, Int> =
        columnA(sheet, strings).associate { it.second.lowercase() to it.first }

    /**
     * Without a t attribute the cell is read as a number.
     */
    private fun setNumber(sheet: String, ref: String, value: Double): String = setCell(sheet, ref) { attrs ->
        """<c r="$ref"${attrs.replace(Regex("""\s*t="[^"]*""""), "")}><v>${fmt(value)}</v></c>"""
    }

    /**
     * Clear an existing cell to blank, keeping its attributes except the type. A no-op when
     * the cell does not exist (it is never created empty).
     */
    private fun setBlank(sheet: String, ref: String): String =
        if (!Regex("""<c r="$ref"[\s/>]""").containsMatchIn(sheet)) sheet
        else setCell(sheet, ref) { attrs -> """<c r="$ref"${attrs.replace(Regex("""\s*t="[^"]*""""), "")}/>""" }

    /**
     * The old type is removed first, so the cell carries only t="inlineStr".
     */
    private fun setText(sheet: String, ref: String, value: String): String = setCell(sheet, ref) { attrs ->
        """<c r="$ref"${attrs.replace(Regex("""\s*t="[^"]*""""), "")} t="inlineStr"><is><t xml:space="preserve">${Xml.escape(value)}</t></is></c>"""
    }

    /** Replace the cell in place if present, else insert it in column order within its row. */
    private fun setCell(sheet: String, ref: String, build: (attrs: String) -> String): String {
        // The closing quote after the ref stops "B1" from matching "B10".
        Regex("""<c r="$ref"([^>]*?)(?:/>|>[\s\S]*?</c>)""").find(sheet)?.let {
            return sheet.replace(it.value, build(it.groupValues[1]))
        }
        val row = ref.filter(Char::isDigit)
        val col = ref.filter(Char::isLetter)
        // When the row element is missing, the sheet comes back unchanged and the value is not
        // written.
        val m = Regex("""(<row r="$row"[^>]*>[\s\S]*?)(</row>)""").find(sheet) ?: return sheet
        val body = m.groupValues[1]
        val later = Regex("""<c r="([A-Z]+)\d+"""").findAll(body).firstOrNull {
            val c = it.groupValues[1]
            c.length > col.length || (c.length == col.length && c > col)
        } ?: return sheet.replace(m.value, body + build("") + m.groupValues[2])
        val at = later.range.first
        return sheet.replace(m.value, body.substring(0, at) + build("") + body.substring(at) + m.groupValues[2])
    }
}

package com.rentania.upspm.core.report

import com.rentania.upspm.core.generex.ArgbImage
import com.rentania.upspm.core.generex.BacsCell
import com.rentania.upspm.core.generex.BacsColor
import com.rentania.upspm.core.generex.BacsImage
import com.rentania.upspm.core.generex.BacsLine
import com.rentania.upspm.core.generex.BacsMergedRow
import com.rentania.upspm.core.generex.BacsMergedString
import com.rentania.upspm.core.generex.GenerexScreens
import com.rentania.upspm.core.visit.Visit

/**
 * The BACS page printed in the Word report from the accepted values, in place of the
 * screenshots: the strings side by side, [GenerexScreens.STRINGS_PER_PICTURE] to a table,
 * each under its coloured header bar, then the information table and the status lines.
 * Colours the screen shows (the header bar, the status mark of a battery, the charge bar
 * and its status dots) are drawn as small PNG pictures; figures the screen shows in red
 * print in red.
 */
object BacsTable {

    /** The printable page: strings with their rows in battery order. */
    class Data(
        val strings: List<BacsMergedString>,
        /** The temperature unit most strings show, "F" or "C". */
        val tempUnit: String,
        val info: List<Pair<String, String>>,
        val lines: List<BacsLine>,
        /** The screen title, when a screenshot showed one. */
        val title: String = "",
    )

    /** Text width of the report page, in twips. */
    private const val PAGE_TWIPS = 10360

    /** Gap between two strings' columns, in twips. */
    private const val GAP_TWIPS = 200

    /** Twips per pixel at 96 pixels per inch. */
    private const val TWIPS_PER_PX = 15

    /** Pictures are drawn this many times finer than they print. */
    private const val FINE = 4

    /** Column weights of one string: No., voltage, temperature, Ri, charge. */
    private val WEIGHTS = listOf(5, 8, 7, 7, 9)

    /**
     * The page accepted for [visit], or null when it holds no BACS value (no capture
     * accepted, or every cell empty).
     */
    fun of(visit: Visit): Data? {
        val page = visit.generexCapture.page ?: return null
        val strings = page.strings.map { s -> s.copy(rows = s.rows.sortedWith(compareBy { it.no })) }
            .filter { s -> s.rows.any { r -> listOf(r.volts, r.temp, r.ri, r.charge).any { it.has() } } }
        if (strings.isEmpty()) return null
        val unit = strings.groupingBy { it.tempUnit }.eachCount().maxByOrNull { it.value }?.key ?: "F"
        return Data(
            strings = strings,
            tempUnit = unit,
            info = page.info.entries.filter { it.value.value.isNotBlank() }.map { it.key to it.value.value },
            lines = page.lines.filter { it.text.isNotBlank() },
            title = visit.generexCapture.title,
        )
    }

    /**
     * The Word XML of [data]. [picture] places one PNG as an inline run: its media key,
     * its printed size in pixels at 96 per inch, whether it sits lower than the text (null:
     * no preference) and the PNG itself.
     */
    fun word(data: Data, picture: (key: String, widthPx: Int, heightPx: Int, down: Boolean?, png: ByteArray) -> String): String {
        val sb = StringBuilder()
        val pics = Pictures(picture)
        if (data.title.isNotBlank()) sb.append(para(run(data.title, bold = true, size = 20), before = 120))
        data.strings.chunked(GenerexScreens.STRINGS_PER_PICTURE).forEachIndexed { i, group ->
            if (i > 0 || data.title.isBlank()) sb.append(para("", before = 120))
            sb.append(strings(group, pics))
        }
        if (data.info.isNotEmpty()) {
            sb.append(para("", before = 120))
            sb.append(info(data.info))
        }
        for (line in data.lines) {
            val dot = pics.dot(line.dot)
            sb.append(para(dot + run(line.text, size = 18), before = 40))
        }
        return sb.toString()
    }

    /** One table holding up to three strings side by side. */
    private fun strings(group: List<BacsMergedString>, pics: Pictures): String {
        val n = group.size
        val each = (PAGE_TWIPS - GAP_TWIPS * (GenerexScreens.STRINGS_PER_PICTURE - 1)) / GenerexScreens.STRINGS_PER_PICTURE
        val cols = WEIGHTS.map { each * it / WEIGHTS.sum() }
        val grid = (0 until n).flatMap { k -> (if (k > 0) listOf(GAP_TWIPS) else emptyList()) + cols }
        val sb = StringBuilder()
        sb.append("<w:tbl><w:tblPr><w:tblW w:w=\"${grid.sum()}\" w:type=\"dxa\"/><w:tblLayout w:type=\"fixed\"/>")
        sb.append("<w:tblCellMar><w:left w:w=\"40\" w:type=\"dxa\"/><w:right w:w=\"40\" w:type=\"dxa\"/></w:tblCellMar>")
        sb.append("</w:tblPr><w:tblGrid>")
        grid.forEach { sb.append("<w:gridCol w:w=\"$it\"/>") }
        sb.append("</w:tblGrid>")

        fun row(header: Boolean, cells: (k: Int, s: BacsMergedString) -> String) {
            sb.append("<w:tr><w:trPr><w:cantSplit/>")
            if (header) sb.append("<w:tblHeader/>")
            sb.append("</w:trPr>")
            group.forEachIndexed { k, s ->
                if (k > 0) sb.append(cell(GAP_TWIPS, para(""), borders = false))
                sb.append(cells(k, s))
            }
            sb.append("</w:tr>")
        }

        // The header bar with the string's name.
        val barPx = (cols.sum() / TWIPS_PER_PX) - 8
        row(true) { _, s ->
            val bar = pics.bar(s.barColor.ifBlank { "green" }, barPx)
            cell(cols.sum(), para(bar) + para(run(s.label, bold = true, size = 18), center = true), span = 5)
        }
        row(true) { _, s ->
            listOf("No.", "Voltage V", "Temp \u00b0${s.tempUnit}", "Ri m\u03a9", "Charge %").mapIndexed { c, t ->
                cell(cols[c], para(run(t, bold = true, size = 14), center = true), fill = "F2F2F2")
            }.joinToString("")
        }
        val depth = group.maxOf { it.rows.size }
        for (i in 0 until depth) {
            row(false) { _, s ->
                val r = s.rows.getOrNull(i) ?: return@row cols.joinToString("") { cell(it, para("")) }
                batteryCells(r, cols, pics)
            }
        }
        row(false) { _, s ->
            cell(cols.sum(), para(run("\u03a3 Voltage ${s.sumVoltage.text()} V", size = 16), center = true), span = 5)
        }
        if (group.any { it.targetVoltage.has() }) row(false) { _, s ->
            val t = if (s.targetVoltage.has()) "Target ${s.targetVoltage.text()} V" else ""
            cell(cols.sum(), para(run(t, size = 16), center = true), span = 5)
        }
        sb.append("</w:tbl>")
        return sb.toString()
    }

    /** The five cells of one battery row. */
    private fun batteryCells(r: BacsMergedRow, cols: List<Int>, pics: Pictures): String {
        val red = r.look.red.toSet()
        fun figure(field: String, c: BacsCell?) =
            para(run(c.text(), size = 16, color = if (field in red) "D62828" else null), center = true)
        val no = para(pics.dot(r.look.status) + run(r.no.toString(), bold = true, size = 16), center = true)
        val bars = r.look.eqBars?.takeIf { it in 1..20 }
        val charge = if (bars != null) {
            val lit = (r.look.eqLit ?: 0).coerceIn(0, bars)
            para(pics.charge(bars, lit, r.look.chargeColor.ifBlank { "green" }, r.look.eqActive == true) +
                run(" " + r.charge.text().takeIf { r.charge.has() }.orEmpty(), size = 14, color = if ("charge" in red) "D62828" else null), center = true)
        } else figure("charge", r.charge)
        return cell(cols[0], no) + cell(cols[1], figure("volts", r.volts)) + cell(cols[2], figure("temp", r.temp)) +
            cell(cols[3], figure("ri", r.ri)) + cell(cols[4], charge)
    }

    /** The information table, two label/value pairs to a row. */
    private fun info(info: List<Pair<String, String>>): String {
        val w = listOf(2400, 2780, 2400, 2780)
        val sb = StringBuilder()
        sb.append("<w:tbl><w:tblPr><w:tblW w:w=\"${w.sum()}\" w:type=\"dxa\"/><w:tblLayout w:type=\"fixed\"/></w:tblPr><w:tblGrid>")
        w.forEach { sb.append("<w:gridCol w:w=\"$it\"/>") }
        sb.append("</w:tblGrid>")
        for (pair in info.chunked(2)) {
            sb.append("<w:tr><w:trPr><w:cantSplit/></w:trPr>")
            for (k in 0 until 2) {
                val (label, value) = pair.getOrNull(k) ?: ("" to "")
                sb.append(cell(w[k * 2], para(run(label, bold = true, size = 16)), fill = if (label.isBlank()) null else "F2F2F2"))
                sb.append(cell(w[k * 2 + 1], para(run(value, size = 16))))
            }
            sb.append("</w:tr>")
        }
        sb.append("</w:tbl>")
        return sb.toString()
    }

    private fun BacsCell?.has(): Boolean = this != null && value.isNotBlank()

    private fun BacsCell?.text(): String = this?.value?.trim().orEmpty()

    private fun cell(width: Int, content: String, span: Int = 1, fill: String? = null, borders: Boolean = true): String {
        val b = if (borders) "single\" w:sz=\"4\" w:space=\"0\" w:color=\"A6A6A6" else "nil"
        return "<w:tc><w:tcPr><w:tcW w:w=\"$width\" w:type=\"dxa\"/>" +
            (if (span > 1) "<w:gridSpan w:val=\"$span\"/>" else "") +
            "<w:tcBorders>" + listOf("top", "left", "bottom", "right").joinToString("") { "<w:$it w:val=\"$b\"/>" } + "</w:tcBorders>" +
            (fill?.let { "<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"$it\"/>" } ?: "") +
            "<w:vAlign w:val=\"center\"/></w:tcPr>$content</w:tc>"
    }

    private fun para(runs: String, center: Boolean = false, before: Int = 0): String =
        "<w:p><w:pPr><w:spacing w:before=\"$before\" w:after=\"0\" w:line=\"240\" w:lineRule=\"auto\"/>" +
            (if (center) "<w:jc w:val=\"center\"/>" else "") + "</w:pPr>$runs</w:p>"

    private fun run(text: String, bold: Boolean = false, size: Int = 16, color: String? = null): String {
        if (text.isEmpty()) return ""
        return "<w:r><w:rPr>" + (if (bold) "<w:b/>" else "") + (color?.let { "<w:color w:val=\"$it\"/>" } ?: "") +
            "<w:sz w:val=\"$size\"/><w:szCs w:val=\"$size\"/></w:rPr><w:t xml:space=\"preserve\">${Xml.escape(text)}</w:t></w:r>"
    }

    /** RGB of each colour name [BacsColor] knows. */
    private fun rgb(name: String): Int = when (BacsColor.of(name)) {
        "green" -> 0x2E9E3E
        "yellow" -> 0xE6C619
        "orange" -> 0xF08C00
        "red" -> 0xD62828
        "grey" -> 0x9E9E9E
        "blue" -> 0x2F6FD0
        else -> 0x9E9E9E
    }

    /** Draws the small pictures, each shape and colour once, and hands them to the callback. */
    private class Pictures(val place: (String, Int, Int, Boolean?, ByteArray) -> String) {

        /** A header bar [widthPx] wide. */
        fun bar(color: String, widthPx: Int): String {
            val w = widthPx.coerceAtLeast(8)
            val h = 6
            val c = OPAQUE or rgb(color)
            val img = ArgbImage(w * FINE, h * FINE, IntArray(w * FINE * h * FINE) { c })
            return place("bacs-bar-${BacsColor.of(color).ifBlank { "grey" }}-$w", w, h, null, BacsImage.png(img))
        }

        /** A status dot; nothing for a row without a status colour. */
        fun dot(color: String): String {
            val name = BacsColor.of(color)
            if (name.isBlank()) return ""
            val d = 8 * FINE
            val c = OPAQUE or rgb(name)
            val r = d / 2.0
            val px = IntArray(d * d) { i ->
                val x = i % d + 0.5 - r
                val y = i / d + 0.5 - r
                if (x * x + y * y <= r * r) c else 0
            }
            return place("bacs-dot-$name", 8, 8, null, BacsImage.png(ArgbImage(d, d, px))) + " "
        }

        /** The charge bar: [bars] segments, [lit] of them lit, framed darker while equalizing. */
        fun charge(bars: Int, lit: Int, color: String, active: Boolean): String {
            val seg = 4
            val gap = 1
            val w = bars * seg + (bars - 1) * gap + 2
            val h = 8
            val on = OPAQUE or rgb(color)
            val off = OPAQUE or 0xDDDDDD
            val frame = OPAQUE or (if (active) 0x404040 else 0xBBBBBB)
            val fw = w * FINE
            val fh = h * FINE
            val px = IntArray(fw * fh) { i ->
                val x = (i % fw) / FINE
                val y = (i / fw) / FINE
                when {
                    x == 0 || x == w - 1 || y == 0 || y == h - 1 -> frame
                    (x - 1) % (seg + gap) >= seg -> OPAQUE or 0xFFFFFF
                    (x - 1) / (seg + gap) < lit -> on
                    else -> off
                }
            }
            val name = BacsColor.of(color).ifBlank { "grey" }
            return place("bacs-charge-$name-$bars-$lit-$active", w, h, null, BacsImage.png(ArgbImage(fw, fh, px)))
        }

        private companion object {
            const val OPAQUE = -0x1000000
        }
    }
}

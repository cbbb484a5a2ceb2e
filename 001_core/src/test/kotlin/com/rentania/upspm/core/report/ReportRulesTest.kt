/*
 * Pins down the low-level rules the Word report depends on: XML escaping, Office zip packages,
 * mapping parameter grids to reading keys, unit spelling, template tokens, checklist comments and
 * table rows. Most tests feed a literal string and compare the exact output. The template test
 * edits the bundled service report, generates from it and runs both checkers on the result.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The rules the Word report rests on. */
class ReportRulesTest {

    /**
     * A visit with a job number, a customer and a unit nickname, so that printed names can be
     * checked.
     */
    private fun visit(parameters: Map<String, String> = emptyMap()) = Visit(
        "v-1", "u-1", jobNumber = "10234", startedAt = "2025-03-12T09:00",
        site = Site(customerName = "Acme Corp"),
        unit = UpsUnit("u-1", nickname = "UPS1", make = "Eaton", series = "9395"),
        parameters = parameters,
    )

    @Test
    fun `Xml escapes the five specials and reads entities back once`() {
        val raw = "a<b & \"c\" 'd'>"
        assertEquals("a&lt;b &amp; &quot;c&quot; &apos;d&apos;&gt;", Xml.escape(raw))
        // Unescape makes one pass only: "&amp;lt;" becomes "&lt;", and &#65; and &#x42; give A and
        // B. &#1114112; is one past U+10FFFF, so it stays as written.
        assertEquals(raw, Xml.unescape(Xml.escape(raw)))
        // One pass only; numeric references resolve, ones past Unicode stay as written.
        assertEquals("&lt; AB &#1114112;", Xml.unescape("&amp;lt; &#65;&#x42; &#1114112;"))
        // wordText closes and reopens w:t runs, turning a CRLF into a single w:br and a tab into
        // w:tab. Each new run preserves its spaces.
        assertEquals("a &amp; b</w:t><w:br/><w:t xml:space=\"preserve\">c</w:t><w:tab/><w:t xml:space=\"preserve\">d",
            Xml.wordText("a & b\r\nc\td"))
    }

    @Test
    fun `OpcPackage refuses what is not an Office package and keeps content types first`() {
        assertEquals("Not an Office document (not a zip file)",
            assertFailsWith<IllegalArgumentException> { OpcPackage.read("hello".toByteArray()) }.message)
        // A valid zip with no content types part is refused as well.
        val noTypes = OpcPackage().apply { put("word/document.xml", "<w:document/>") }.toBytes()
        assertEquals("Not an Office document (no [Content_Types].xml)",
            assertFailsWith<IllegalArgumentException> { OpcPackage.read(noTypes) }.message)

        val pkg = OpcPackage().apply {
            // This part starts with a byte-order mark, and the content types part is put in
            // second.
            put("word/document.xml", "\uFEFF<w:document/>")
            put("[Content_Types].xml", "<Types/>")
        }
        val back = OpcPackage.read(pkg.toBytes())
        // Reading back lists the content types part first, whatever order the parts were put in,
        // and text drops the byte-order mark.
        assertEquals(listOf("[Content_Types].xml", "word/document.xml"), back.parts.keys.toList())
        assertEquals("<w:document/>", back.text("word/document.xml"))
    }

    @Test
    fun `ParameterLayouts places readings by row label, menu code and phase heading`() {
        val rows = listOf(
            listOf("Input Voltage L-L", "480", "481", "479"),
            listOf("Input Current (A)", "52", "50", "51"),
            listOf("Load %", "35%"),
        )
        // Keys are (row, column) cells, and columns 1 to 3 after a label map to phases a to c.
        val loose = ParameterLayouts.gridPositions(rows, "generic")
        assertEquals("in_vll_a" to "in_vll_c", loose[0 to 1] to loose[0 to 3])
        assertEquals("in_amps_b", loose[1 to 2])
        assertEquals("load_pct_a", loose[2 to 1])
        // Load % has only one value, so column 2 has no key. Below, strict matching drops the
        // current row, whose label is not a whole known label. In a menu-coded layout, the code in
        // column 0 names the key and the value sits in column 2.
        assertEquals(null, loose[2 to 2])
        // Strict matching takes whole labels only.
        assertFalse(ParameterLayouts.gridPositions(rows, "generic", strict = true).keys.any { it.first == 1 })
        // Menu-coded: code, label, value.
        assertEquals(mapOf((0 to 2) to "m101"),
            ParameterLayouts.gridPositions(listOf(listOf("101", "Input Voltage R-S", "480")), "toshiba-4400"))

        // phaseOf gives a phase index and whether the label names a pair. L1 is phase 0, Ph 2 is
        // phase 1 and C-A is the third pair. A bare number gives null, and Phase 12 reads as the
        // first pair.
        assertEquals(0 to false, ParameterLayouts.phaseOf("L1"))
        assertEquals(1 to false, ParameterLayouts.phaseOf("Ph 2"))
        assertEquals(2 to true, ParameterLayouts.phaseOf("C-A"))
        assertEquals(null, ParameterLayouts.phaseOf("12"))
        assertEquals(0 to true, ParameterLayouts.phaseOf("Phase 12"))
    }

    @Test
    fun `ReadingUnits prints the office spelling and finds a unit in the wrong field`() {
        // Units get the office spelling with a space before them, except that percent stays
        // attached. Text or a bare number is left as is.
        assertEquals(listOf("486 V", "60 Hz", "14 kW", "35%", "OK", "0.95"),
            listOf("486v", "60hz", "14KW", "35 %", "OK", "0.95").map(ReadingUnits::officeStyle))
        assertEquals(ReadingUnits.Kind.KVA, ReadingUnits.ofValue("12.5kVA"))
        // ofValue only judges a value made of a figure and a unit alone.
        assertEquals(null, ReadingUnits.ofValue("about 12 kVA"))
        // W fits a kW field, a bare figure and a text field are not judged.
        val v = visit(mapOf("in_vll_a" to "52A", "out_kw_a" to "12000W", "load_pct_a" to "35", "event" to "3 A"))
        // Only the amps in a volts field is reported. The watts in a kW field, the bare load
        // figure and the text event field all pass.
        assertEquals(listOf(ReadingUnits.Mismatch("in_vll_a", "Input Voltage L-L A shows 52A, amps where volts belong")),
            ReadingUnits.mismatches(v))
    }

    @Test
    fun `a token the generator cannot fill is blanked, and one split over runs is caught`() {
        val template = OpcPackage.read(ReportGenerator::class.java.getResourceAsStream("/templates/service-report.docx")!!.readBytes())
        // One token is misspelt and another is split across two runs.
        template.put("word/document.xml", template.text("word/document.xml")
            .replaceFirst("{{unit.make}}", "{{unit.maek}}")
            .replaceFirst("{{unit.series}}", "{{unit.ser</w:t></w:r><w:r><w:t>ies}}"))
        val check = TemplateCheck.check(template.toBytes())
        // The misspelt token is reported as unknown and the split one as split; either makes the
        // check fail.
        assertEquals(setOf("unit.maek") to setOf("unit.series"), check.unknown to check.split)
        assertFalse(check.ok)

        val v = visit(mapOf("in_vll_a" to "480V"))
        val docx = ReportGenerator(template.toBytes()).generate(v)
        val xml = OpcPackage.read(docx).text("word/document.xml")
        // The unknown token is blanked rather than printed, and the customer and nickname still
        // fill.
        assertFalse("unit.maek" in xml)
        assertTrue(">Acme Corp (UPS1)<" in xml)
        val red = ReportCheck.check(v, docx).red.map { it.message }
        // The split token survives generation as literal text, and ReportCheck flags it as red.
        // The default template gives no such message.
        assertEquals(listOf("A placeholder printed as it is: {{unit.series}}"), red.filter { "placeholder" in it })
        assertTrue(ReportCheck.check(v, ReportGenerator.default().generate(v)).red.none { "placeholder" in it.message })
    }

    @Test
    fun `an event-log comment that opens quietly but tells of an event is printed as written`() {
        val said = "No events, but UPS transferred to bypass on 3/2"
        val v = visit(mapOf("event" to "Output overload alarm")).copy(checklist = listOf(ChecklistEntry("event_logs", said)))
        // The comment opens by saying there were no events but goes on to tell of one, so it is
        // printed as written.
        assertEquals(said, ChecklistComments.printed(v)["event_logs"])
    }

    @Test
    fun `PageFlow puts cantSplit after a row's table exceptions`() {
        val row = "<w:tr><w:tblPrEx><w:tblW w:w=\"0\" w:type=\"auto\"/></w:tblPrEx><w:trPr><w:trHeight w:val=\"300\"/></w:trPr>" +
            "<w:tc><w:p/></w:tc></w:tr>"
        val out = PageFlow.keepTablesTogether("<w:tbl>$row$row</w:tbl>")
        // cantSplit goes first inside trPr, which stays after tblPrEx, and the row height is kept.
        assertTrue("</w:tblPrEx><w:trPr><w:cantSplit/><w:trHeight w:val=\"300\"/></w:trPr>" in out, out)
    }
}

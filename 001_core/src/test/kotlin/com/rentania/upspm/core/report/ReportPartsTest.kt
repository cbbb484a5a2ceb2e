/*
 * Runs the report pieces on one made-up UPS whose single eight-jar string is read on four visits a
 * year apart. The shared history feeds most tests: the newest visit is the one under report and
 * the three before it are its past. Small zip and unzip helpers build Office packages and sheets
 * in memory and pull one part's XML back out. Each test can therefore hand in hand-written markup
 * and check exact strings in the result. Anonymous objects supply photo bytes and image sizes
 * where a part asks for them.
 */
package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Suggestion
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The report parts outside callers (the tablet app, the office server) use, on a made-up unit. */
class ReportPartsTest {

    /**
     * The battery has one string of eight jars, matching the eight readings each visit below
     * writes.
     */
    private val unit = UpsUnit("u-1", make = "Eaton", model = "93PM", kw = 100.0,
        battery = BatterySystem(make = "Enersys", model = "HX300", strings = 1, jarsPerString = 8, installedOn = "2022-06-01"))

    /** Visit [i] (0..3), a year apart, the highest battery climbing towards 1.5 x 4 mOhm; the last has jar 3 over it. */
    private fun visit(i: Int, hot: Boolean = i == 3) = Visit(
        id = "v$i", unitId = "u-1", jobNumber = "${1200 + i}", startedAt = "${2023 + i}-03-01T09:00", unit = unit,
        stringTests = listOf(StringTest("1", 1, referenceImpedanceMilliOhm = 4.0, jars = (1..8).map { j ->
            JarResult(j, if (hot && j == 3) 6.4 else 4.0 * (1 + 0.08 * i) + 0.05 * j, 13.5)
        })),
    )
    /**
     * Worked numbers: jar j of visit i reads 4.0 × (1 + 0.08i) + 0.05j. Visit 2 spans 4.69 to 5.04
     * mOhm and visit 3 spans 5.01 to 5.36, all under 6.0, which is 1.5 × the 4 mOhm reference.
     * Only visit 3, where hot defaults to true, sets jar 3 to 6.4 and crosses that line. Job
     * numbers run from 1200 to 1203.
     */
    private val history = (0..3).map { visit(it) }
    /**
     * v is the newest visit, job 1203, and the only one with an over-limit jar.
     */
    private val v = history.last()

    /**
     * Writes each map entry as one part, in the map's iteration order. The zip stream is closed
     * before the bytes are taken, so the central directory is included.
     */
    private fun zip(parts: Map<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> parts.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    /**
     * Walks the entries until it reaches the named one, throwing NoSuchElementException if there
     * is none. It then reads that current entry's bytes and decodes them as UTF-8.
     */
    private fun unzip(b: ByteArray, name: String): String = ZipInputStream(b.inputStream()).use { z ->
        generateSequence { z.nextEntry }.first { it.name == name }.let { z.readBytes().decodeToString() }
    }

    @Test
    fun `build makes a docx with the visit and takes the setup of the unit's filed report`(@TempDir dir: File) {
        // The first build gets only visits 0 to 2 as history and no filed report, so its setup
        // must come from the template.
        val first = ReportBuild.build(ReportGenerator.default(), history[2], emptyMap(), File(dir, "v2").apply { mkdirs() }, history.take(3))
        assertEquals(ReportSetup.Source.TEMPLATE, first.setup.source)
        // The office filed that report; the next one takes its setup from it.
        val filed = history[2].copy(id = "imp-1202", dropboxSourcePath = "/Customers/Acme/Main St/UPS-1 - 1202-ABC123.docx")
        // The filed report's docx goes in as source.docx, in a folder named after the filed
        // visit's id. That folder sits next to the folder of the build that follows, which is
        // where this test expects the build to find it.
        File(dir, "imp-1202").apply { mkdirs() }.resolve("source.docx").writeBytes(first.docx)
        // The history now includes the filed copy. The setup source becomes PREVIOUS, and its name
        // is the last segment of the filed path.
        val built = ReportBuild.build(ReportGenerator.default(), v, emptyMap(), File(dir, "v3").apply { mkdirs() }, history + filed)
        assertTrue("1203" in unzip(built.docx, "word/document.xml"), "job number printed")
        assertEquals(ReportSetup.Source.PREVIOUS to "UPS-1 - 1202-ABC123.docx", built.setup.source to built.setup.name)
    }

    @Test
    fun `the scope of work tests the batteries on a UPS report and not on a PDU's`() {
        // Generates straight from the default generator, with no build folder, and reads the main
        // document part.
        val doc = { x: Visit -> unzip(ReportGenerator.default().generate(x), "word/document.xml") }
        assertTrue(">Test the batteries.<" in doc(v))
        // A PDU unit with no string tests must drop the battery line from the scope of work.
        assertTrue(">Test the batteries.<" !in doc(v.copy(unit = unit.copy(kind = "pdu"), stringTests = emptyList())))
    }

    @Test
    fun `preflight lists blockers, readiness and checks and points lines at tabs`() {
        // bare has no string tests, a blank job number and an issue time already set. So it trips
        // a blocker, a hard blocker and a failed check at once.
        val bare = v.copy(stringTests = emptyList(), jobNumber = "", issuedAt = "2026-03-02T10:00:00Z")
        // Each lambda is a stub. Nothing is carried over, visits are looked up in history, nothing
        // is missing from print, photo names are joined and no string fit is reported.
        val ctx = ReportPreflight.Context(
            previous = history[2], carriedFrom = { null }, visitById = { id -> history.firstOrNull { it.id == id } },
            profile = AssessmentProfile.DEFAULT, earlier = { Checklist.earlier(it, null, history) },
            missingPrinted = { emptyList() }, photoNames = { ps -> ps.joinToString { it.file } }, stringFit = { emptyList() },
        )
        val blockers = ReportPreflight.blockers(bare, history[2], ctx)
        assertTrue(blockers.any { it.startsWith("No battery test") }, blockers.toString())
        val hard = ReportPreflight.hardBlockers(bare, ctx)
        // bare already carries an issue time, and the hard blocker expected here mentions revision
        // 1.
        assertTrue(hard.any { "revision 1" in it }, hard.toString())
        // Called on the complete visit only to show that it runs; its result is not checked.
        ReportPreflight.readiness(v, history[2], ctx)
        val checks = ReportPreflight.checks(bare, VisitFactory.stillCarriedOver(bare, history[2]))
        assertTrue(checks.any { !it.ok && it.text.startsWith("Job number") }, checks.toString())
        // tabFor turns a message into a tab index. The battery blocker points to tab 2 and a
        // "(Visit tab)" hint points to tab 0. Text that names no tab gives null.
        assertEquals(2, ReportPreflight.tabFor(blockers.first { it.startsWith("No battery test") }))
        assertEquals(0, ReportPreflight.tabFor("Job number (Visit tab)"))
        assertNull(ReportPreflight.tabFor("nothing to point at"))
    }

    @Test
    fun `previous report is the closest earlier job of the unit, and tracked changes are counted`() {
        val root = "/Customers/Acme"
        // The first three visits become imported copies whose source paths sit under root and end
        // in their job numbers.
        val imported = history.take(3).map {
            it.copy(id = "imp-${it.id}", dropboxSourcePath = "$root/UPS-1 - ${it.jobNumber}.docx")
        }
        // Of the imported jobs 1200 to 1202, the closest earlier one to job 1203 is 1202. The two
        // listed .doc files, jobs 1202 and 1199, are not newer than it, so newerDoc is empty.
        val c = PreviousReport.choose(v, imported, root, "2026-03-01", listOf("$root/UPS-1 - 1202.doc", "$root/UPS-1 - 1199.doc"))
        assertEquals("imp-v2", c.previous?.id)
        assertEquals("", c.newerDoc)
        // A minimal document with one insertion and one deletion, made by different authors.
        val marked = zip(mapOf("[Content_Types].xml" to "<Types/>", "word/document.xml" to
            """<w:document><w:body><w:p><w:ins w:id="1" w:author="UPS PM"><w:r><w:t>a</w:t></w:r></w:ins></w:p>""" +
            """<w:p><w:del w:id="2" w:author="Someone"/></w:p><w:p><w:r><w:t>b</w:t></w:r></w:p></w:body></w:document>"""))
        // Only one of the two marks is counted, so changeCount does not simply count every ins and
        // del element.
        assertEquals(1, PreviousReport.changeCount(marked))
    }

    @Test
    fun `hours checklist fills the names, job, date and total`() {
        // Builds an inline-string cell in column A of row r.
        fun a(r: Int, s: String) = """<c r="A$r" t="inlineStr"><is><t>$s</t></is></c>"""
        // Rows 1 to 4 are the labels to fill, and rows 5 and 6 are bulleted technician names with
        // their hours in column B. Row 7 totals B5:B6 with a cached 3. Row 9 is an empty cell
        // after the Notes label.
        val sheet = """<worksheet><sheetData><row r="1">${a(1, "Company Name")}</row><row r="2">${a(2, "Job Number")}</row>""" +
            """<row r="3">${a(3, "Date")}</row><row r="4">${a(4, "Technician Name")}</row>""" +
            """<row r="5">${a(5, "● Ann Lee")}<c r="B5"/></row><row r="6">${a(6, "● Bo Ray")}<c r="B6"><v>3</v></c></row>""" +
            """<row r="7">${a(7, "Total")}<c r="B7"><f>SUM(B5:B6)</f><v>3</v></c></row><row r="8">${a(8, "Notes:")}</row><row r="9"><c r="A9"/></row></sheetData></worksheet>"""
        val xlsx = zip(mapOf("xl/worksheets/sheet1.xml" to sheet, "xl/workbook.xml" to "<workbook><sheets/></workbook>",
            "[Content_Types].xml" to "<Types/>"))
        // Hours are keyed by name. The lowercase key still matches the row-5 name, and the second
        // name has no row in the sheet. The row-6 name appears only in previous, so its old hours
        // must go.
        val out = HoursChecklist.fill(xlsx, "Acme", "1203", LocalDate.of(2026, 3, 1),
            mapOf("ann lee" to 4.5, "Cy Doe" to 2.0), previous = listOf("Bo Ray"))
        val s = unzip(out, "xl/worksheets/sheet1.xml")
        // The matched name's hours land in its B cell as a number.
        assertTrue("""<c r="B5"><v>4.5</v></c>""" in s, s)
        assertTrue("""<c r="B6"/>""" in s, "Bo Ray's old hours cleared")
        // The name without a row is written out as text with its hours. The date prints as
        // month/day/year with two-digit month and day.
        assertTrue(">Acme<" in s && ">1203<" in s && ">03/01/2026<" in s && ">Cy Doe 2 h<" in s, s)
        // The cached total is 6.5, the 4.5 and 2 hours that were given, not just what is in B5 and
        // B6. The formula itself is kept.
        assertTrue("<f>SUM(B5:B6)</f><v>6.5</v>" in s, s)
        // fullCalcOnLoad on the workbook tells the spreadsheet program to recompute formulas on
        // opening, so the cached value is not relied on.
        assertTrue("fullCalcOnLoad=\"1\"" in unzip(out, "xl/workbook.xml"))
        // A cell the row lacks goes in before the row's later columns.
        val later = zip(mapOf("xl/worksheets/sheet1.xml" to sheet.replace("Company Name</t></is></c>", "Company Name</t></is></c><c r=\"C1\"/>"),
            "xl/workbook.xml" to "<workbook><sheets/></workbook>", "[Content_Types].xml" to "<Types/>"))
        // With a blank job, no date and no hours, only the company name is written. That needs a
        // new B1 cell placed before the existing C1, so the row's cells stay in column order.
        val row1 = unzip(HoursChecklist.fill(later, "Acme", "", null, emptyMap()), "xl/worksheets/sheet1.xml")
        assertTrue(row1.indexOf("<c r=\"B1\"") in 0 until row1.indexOf("<c r=\"C1\""), row1)
    }

    @Test
    fun `screen trim crops a plain background to the content with a margin`() {
        val w = 100
        val h = 80
        // Pixels are 0xRRGGBB ints. The image is white, with a black 40 × 20 block starting at x
        // 20 and y 30.
        val px = IntArray(w * h) { 0xFFFFFF }
        for (y in 30 until 50) for (x in 20 until 60) px[y * w + x] = 0x000000
        val b = assertNotNull(ScreenTrim.box(px, w, h))
        // The box is x, y, width and height with an 8-pixel margin: 20 − 8 = 12, 30 − 8 = 22, 40 +
        // 16 = 56 and 20 + 16 = 36.
        assertEquals(listOf(12, 22, 56, 36), b.toList())
        // A blank image has no content to crop to, so it gives null.
        assertNull(ScreenTrim.box(IntArray(w * h) { 0xFFFFFF }, w, h))
    }

    @Test
    fun `photo page takes today's photos first and fills the gaps from earlier visits`() {
        val today = v.copy(photos = listOf(Photo("p1", PhotoKind.UPS_UNIT, "unit.jpg")))
        val older = history[2].copy(photos = listOf(Photo("p0", PhotoKind.UPS_UNIT, "old.jpg"), Photo("c0", PhotoKind.BATTERY_CABINET, "cab.jpg")))
        // The source returns the file name as the photo bytes, and the decoder reports every image
        // as 400 × 300, so no real images are needed.
        val source = object : PhotoPage.Source { override fun photo(v: Visit, p: Photo) = p.file.toByteArray() }
        val decoder = object : PhotoPage.Decoder {
            override fun decode(bytes: ByteArray, maxSide: Int) = PhotoPage.Decoded(bytes, 400, 300)
        }
        // Today's photo fills the unit slot, so only the cabinet slot is taken from the older
        // visit. That slot carries a label with the earlier report's day.
        val shown = PhotoPage.gather(today, listOf(older), source, decoder)
        assertEquals(listOf(PhotoPage.Slot.UNIT, PhotoPage.Slot.CABINET), shown.map { it.slot })
        assertEquals("p1", shown[0].photoId)
        assertEquals("From the March 1, 2025 report", shown[1].date)
        // body renders each shown photo as its data URI, with a slot caption.
        val html = PhotoPage.body(shown)
        assertTrue(shown[0].dataUri in html && "Battery cabinet" in html, html)
    }

    @Test
    fun `office tables print the carried parameter table as html`() {
        val table = """<w:tbl><w:tblGrid><w:gridCol w:w="3000"/><w:gridCol w:w="3000"/></w:tblGrid>""" +
            """<w:tr><w:tc><w:p><w:r><w:t>Input volts</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>480</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"""
        // A visit with no carried parameter tables gives null rather than an empty table.
        assertNull(OfficeTables.of(v))
        val p = assertNotNull(OfficeTables.of(v.copy(parameterTablesXml = listOf(table))))
        assertTrue("Input volts" in p.html && "480" in p.html, p.html)
        // height is the table's height on the page; a table with a row must come out taller than
        // 14.
        assertTrue(p.height > 14)
    }

    @Test
    fun `battery detail watches the over-limit jar and plans the rest of the set`() {
        // span gives each string test's reading span on the visit, which both watch and plan take.
        val span = { t: StringTest -> ReadingSpans.of(v, t) }
        // With jar 3 over the line on the last visit, watch is not empty and lists rows.
        val watch = BatteryDetail.watch(v, history, v.stringTests, span)
        assertTrue(!watch.noneOver && watch.rows.isNotEmpty(), watch.toString())
        // since is the start day of history[2], the visit before the one where jar 3 went over.
        assertEquals(LocalDate.of(2025, 3, 1), watch.since)
        val today = LocalDate.of(2026, 3, 1)
        val f = BatteryForecast.forVisit(v, history, today)
        // The plan replaces one jar first, the one over the line. It lists at least one more row
        // for the rest of the set and names the battery's make and model.
        val plan = assertNotNull(BatteryDetail.plan(v, f, v.stringTests, span, today = today))
        assertEquals("1", plan.rows.first().quantity, plan.toString())
        assertTrue(plan.rows.size >= 2, plan.toString())
        assertTrue("Enersys HX300" in plan.battery, plan.battery)
    }

    @Test
    fun `notable changes name the battery over the replace line`() {
        // today is passed in, so the result does not depend on the clock.
        val n = NotableChanges.of(v, history, today = LocalDate.of(2026, 3, 1))
        assertTrue(n.lines.isNotEmpty() && n.heading.isNotBlank(), n.toString())
        // At least one line mentions jar 3, the one over the replace line.
        assertTrue(n.lines.any { "3" in it.text }, n.lines.joinToString("\n") { it.text })
    }

    @Test
    fun `event log summarises the logged lines`() {
        // The event parameter reports overloads, and a readings suggestion holds the logged lines
        // in its note for the summary to read.
        val withLog = v.copy(parameters = mapOf("event" to "2 overloads"), suggestions = listOf(Suggestion(
            id = "s1", kind = "readings", values = mapOf("event" to "2 overloads"),
            note = "Event log lines:\n02/11/26 11:00  Output overload\n02/10/26 10:00  Output overload")))
        val s = assertNotNull(EventLog.of(withLog, history[2], ""))
        assertTrue(!s.clean && s.facts.any { "overload" in it.lowercase() }, s.toString())
        // "No events" alone gives a summary marked clean.
        val none = assertNotNull(EventLog.of(v.copy(parameters = mapOf("event" to "No events")), history[2], ""))
        assertTrue(none.clean, none.toString())
    }

    @Test
    fun `a customer layout keeps each contact's phone and escapes its scope lines`() {
        fun tc(t: String) = "<w:tc><w:p><w:r><w:t>$t</w:t></w:r></w:p></w:tc>"
        fun tr(vararg t: String) = "<w:tr>" + t.joinToString("") { tc(it) } + "</w:tr>"
        // Each contact row holds a name, then Phone and Cell labels, each followed by a number.
        val header = "<w:tbl>" + tr("Customer", "Acme") + tr("Contact 1", "Ann", "Phone", "111", "Cell", "333") +
            tr("Contact 2", "Bo", "Phone", "222", "Cell", "444") + "</w:tbl>"
        // The second scope line holds an escaped ampersand, which must come through still escaped
        // exactly once.
        val scope = "<w:tbl>" + tr("Scope of Work") + "<w:tr><w:tc><w:p><w:r><w:t>Complete an all-points checklist.</w:t></w:r></w:p>" +
            "<w:p><w:r><w:t>Check UPS &amp; batteries.</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"
        val layout = zip(mapOf("[Content_Types].xml" to "<Types/>",
            "word/document.xml" to "<w:document><w:body>$header$scope</w:body></w:document>"))
        // With customerWide set to true and a layout present, the setup source is CUSTOMER.
        val (out, setup) = ReportSetup.template(ReportGenerator.templateBytes(), v,
            ReportSetup.Sources(workOrder = layout, layout = layout, layoutName = "Acme - 1100-ABC.docx", customerWide = true))
        assertEquals(ReportSetup.Source.CUSTOMER, setup.source)
        val doc = unzip(out, "word/document.xml")
        // Contact 1's phone must print before contact 2's, so the two rows are not mixed.
        assertTrue(doc.indexOf(">111<") in 0 until doc.indexOf(">222<"), "contact 1's phone stays before contact 2's")
        assertTrue(">Check UPS &amp; batteries.<" in doc, "scope line escaped")
    }
}

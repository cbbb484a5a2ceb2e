/*
 * Tests the home-screen and edit-screen view builders on a fixed corpus of visits and a fixed
 * today. Every fixture goes through VisitSummary.of, is filtered by WebHome.select and is indexed
 * into tabs by HomeData. The home tabs, folder view and search are built from those tabs. The
 * office roll-up, office states and customer rows are checked directly. The edit screen is built
 * from a visit with four jars and a previous visit, covering jar statuses, reading changes and the
 * replacement outlook.
 */
package com.rentania.upspm.core.home

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.OfficeSent
import com.rentania.upspm.core.visit.OfficeStatus
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The home and edit screens as the office web server builds them, on a small corpus of visits. */
class HomeScreensTest {
    /**
     * A fixed date keeps past-due, upcoming and the 60-day cutoff the same on every run.
     */
    private val today = LocalDate.of(2026, 10, 5)
    private val orders = "/Technicians/Work Orders/10-03-26 Acme Corp"

    /**
     * f applies copy() tweaks to a visit whose customer, nickname and serial are shared by every
     * fixture.
     */
    private fun visit(id: String, unit: String, started: String, f: Visit.() -> Visit = { this }) =
        Visit(id = id, unitId = unit, startedAt = started, site = Site(customerName = "Acme Corp"),
            unit = UpsUnit(id = unit, nickname = "UPS $unit", serialNumber = "SN12345")).f()

    /** Two work orders (one started and sent), one open visit, an old finished one, a demo and a filed doc. */
    private fun corpus(): List<VisitSummary> = listOf(
        visit("imp-wo1", "u1", "2026-10-03T08:00:00") { copy(jobNumber = "36390", dropboxSourcePath = "$orders/Acme Corp - UPS u1 - 36390.docx") },
        visit("imp-wo2", "u2", "2026-10-03T08:00:00") { copy(jobNumber = "36390", dropboxSourcePath = "$orders/Acme Corp - UPS u2 - 36390.docx") },
        visit("v1", "u1", "2026-10-03T09:00:00") {
            // v1 is the finished visit that worked imp-wo1, since its workOrderPath equals that
            // order's source path. It has sent its report but no checklist.
            copy(jobNumber = "36390", completed = true, finishedAt = "2026-10-03T12:00:00",
                workOrderPath = "$orders/Acme Corp - UPS u1 - 36390.docx",
                dropboxReportPath = "/Service Reports/10-03-26 Acme Corp/r.docx",
                officeSent = OfficeSent(reportPath = "/Service Reports/10-03-26 Acme Corp/r.docx"))
        },
        visit("v2", "u3", "2026-10-04T09:00:00") { copy(parameters = mapOf("in_hz" to "60")) },
        visit("v3", "u4", "2026-01-01T09:00:00") { copy(completed = true, finishedAt = "2026-01-01T10:00:00") },
        visit("demo-1", "u5", "2026-10-04T09:00:00"),
        visit("imp-doc", "u4", "2025-05-01T09:00:00") {
            // A document of another customer, filed outside the work-order folders.
            copy(site = Site(customerName = "Beta Inc"), jobNumber = "11111",
                dropboxSourcePath = "/Customers/Beta Inc/Beta Inc - UPS u4 - 11111.docx")
        },
    ).map { VisitSummary.of(it) }

    @Test
    fun `home tabs, folder, search and select`() {
        // The demo and v3, finished long before the 60-day window, are dropped. imp-doc is older
        // still but was never finished, so it stays.
        val kept = WebHome.select(corpus(), today)
        // The demo and the finished visit older than 60 days are dropped; the old doc stays.
        assertEquals(listOf("imp-wo1", "imp-wo2", "v1", "v2", "imp-doc"), kept.map { it.id })
        // These summaries come from a server listing and feed the Customers tab along with the
        // local ones.
        val listed = listOf(VisitSummary(id = "srv-9", unitId = "u9", startedAt = "2026-09-09T00:00:00",
            completed = true, site = Site(customerName = "Gamma")))
        val d = HomeData(kept, listed, today = today)
        val home = WebHome.home(d, today, user = "bob")
        assertEquals(listOf("Work Orders", "In Progress", "Finished", "Customers"), home.tabs.map { it.label })
        val orders = home.tabs[0]
        assertEquals(listOf("Technicians", "Work Orders"), orders.crumb)
        val card = orders.sections.single().folders.single()
        // The folder's date lies two days before today, which gives the Past due section and the
        // "2 days" pill.
        assertEquals("Past due", orders.sections.single().label)
        assertEquals("Acme Corp", card.title)
        // Of the folder's two orders, only imp-wo1 has a visit whose report was sent.
        assertEquals("1 of 2 in In Service Reports", card.officeHeadline)
        assertEquals("1 not finished yet, checklist not in In Service Reports", card.missing)
        assertEquals(listOf("2 files", "Past due · 2 days"), card.pills.map { it.text })
        // The letters come from customer names in both the kept and the listed summaries.
        assertEquals(listOf("A", "B", "G"), home.tabs[3].letters.map { it.letter.toString() })
        assertEquals(2, home.tabs[3].letters[0].customers.single().files)
        // The Today chip hides the past-due folder; the count still shows every folder.
        val todayOnly = WebHome.home(d, today, filter = WorkOrderOrder.Filter.TODAY).tabs[0]
        // The Today filter hides the past-due folder, but the tab count still includes it.
        assertTrue(todayOnly.sections.isEmpty())
        assertEquals(1, todayOnly.count)

        // A work order filed under a later appointment is sectioned by the folder's date, as its card is.
        val later = VisitSummary.of(visit("imp-wo3", "u6", "2026-10-01T08:00:00") {
            copy(dropboxSourcePath = "/Technicians/Work Orders/10-07-26 Acme Corp/Acme Corp - UPS u6 - 400.docx")
        })
        // No today is given to HomeData here. The folder's later date puts the order under
        // Upcoming, even though the visit started before today.
        val upcoming = WebHome.home(HomeData(kept + later), today).tabs[0].sections.first()
        assertEquals("Upcoming" to "UPCOMING", upcoming.label to upcoming.folders.single().dateAbove)

        val folder = WebHome.folder(d, 0, "10-03-26 Acme Corp")!!
        // The two orders come back started first and then not started.
        val (started, notStarted) = folder.groups.single().files
        assertEquals("v1", started.opens)
        assertEquals("In Service Reports", started.status.text)
        assertEquals(OfficeStatus.State.SENT, started.office)
        // The title is the nickname plus the serial's last four digits after an ellipsis, joined
        // by a non-breaking space.
        assertEquals("UPS u1 · S/N:\u00a0…2345", started.title)
        // The file name drops the job number and the extension from the document name.
        assertEquals("Acme Corp - UPS u1", started.file)
        assertEquals("Work order", notStarted.status.text)
        assertNull(WebHome.folder(d, 0, "no such folder"))

        // Search ignores case. Group labels count every match, while limit caps the files listed
        // per group at one.
        val search = WebHome.search(d, "ACME", limit = 1)
        assertEquals(listOf("Work Orders (2)", "In Progress (1)", "Finished (1)"), search.groups.map { it.label })
        assertEquals(1, search.groups[0].files.size)
        // A query of blank text gives no groups at all.
        assertTrue(WebHome.search(d, "  ").groups.isEmpty())
    }

    @Test
    fun `office roll-up, state and customer rows`() {
        val kept = WebHome.select(corpus(), today)
        val d = HomeData(kept)
        // The roll-up for tab 0 uses the index's startedFor to find the visit that worked each
        // order.
        val rollup = HomeCards.rollup(0, d.lists.getValue(0), d.index::startedFor)
        // Two orders: one whose report was sent, one report still to come and no checklist in.
        assertEquals(OfficeStatus.Folder(total = 2, sent = 1, reportsLeft = 1, checklistIn = false), rollup.office)
        assertEquals(false, rollup.allSent)
        // Tab 2 counts only its own completed, in-scope reports.
        assertEquals("checklist not in In Service Reports", HomeCards.rollup(2, d.lists.getValue(2)) { null }.missing)
        // The In Progress tab has no office roll-up at all.
        assertNull(HomeCards.rollup(1, d.lists.getValue(1)) { null }.office)

        // A visit not completed stays IN_PROGRESS even with a report sent. Once completed, the
        // report decides between FINISHED and SENT.
        assertEquals(OfficeStatus.State.IN_PROGRESS, OfficeStatus.state(false, OfficeSent(reportPath = "r")))
        assertEquals(OfficeStatus.State.FINISHED, OfficeStatus.state(true, OfficeSent(checklistPath = "c")))
        assertEquals(OfficeStatus.State.SENT, OfficeStatus.state(true, OfficeSent(reportPath = "r")))
        // stillToSend lists the report, then the checklist, leaving out each one already sent.
        assertEquals(listOf("report", "checklist"), OfficeStatus.stillToSend(null))
        assertEquals(listOf("checklist"), OfficeStatus.stillToSend(OfficeSent(reportPath = "r")))
        assertEquals(emptyList(), OfficeStatus.stillToSend(OfficeSent(reportPath = "r", checklistPath = "c")))

        // A doc that is the same report as an own visit (same unit and job) is left out.
        val own = VisitSummary(id = "v7", unitId = "u7", jobNumber = "500", startedAt = "2026-09-02T08:00:00")
        val sameDoc = VisitSummary(id = "imp-7", unitId = "u7", jobNumber = "500", startedAt = "2026-09-02T08:00:00")
        val otherDoc = VisitSummary(id = "imp-8", unitId = "u7", jobNumber = "400", startedAt = "2025-09-02T08:00:00")
        val order = VisitSummary(id = "imp-9", unitId = "u7", workOrder = true, startedAt = "2026-09-30T08:00:00")
        val listed = VisitSummary(id = "srv-1", unitId = "u8", startedAt = "2026-09-20T08:00:00")
        // sameDoc matches own on unit and job, so it is left out, and the work order is never a
        // row. Here the rows come newest start first.
        assertEquals(listOf("srv-1", "v7", "imp-8"),
            CustomerReports.rows(listOf(own, sameDoc, otherDoc, order), listOf(listed)).map { it.id })
    }

    @Test
    fun `edit screen view and string payload`() {
        // Jar 4 reads zero on both figures and comes out as OPEN.
        val jars = listOf(JarResult(1, 3.0, 13.5), JarResult(2, 3.9, 13.4), JarResult(3, 5.0, 13.6), JarResult(4, 0.0, 0.0))
        val v = Visit(id = "e1", unitId = "u1", startedAt = "2026-10-05T08:00:00",
            unit = UpsUnit(id = "u1", battery = BatterySystem(referenceImpedanceMilliOhm = listOf(3.0))),
            stringTests = listOf(StringTest("A", 1, "2026-10-05T08:00:00", 3.0, jars)),
            parameters = mapOf("in_vll_a" to "480"))
        val prev = v.copy(id = "e0", startedAt = "2025-10-05T08:00:00", parameters = mapOf("in_vll_a" to "470"),
            stringTests = emptyList(), completed = true)

        val s = WebVisit.strings(v, AssessmentProfile.DEFAULT).single()
        assertEquals(listOf("OK", "WARNING", "REPLACE", "OPEN"), s.jars.map { it.status })
        // The warning and replace limits, 3.75 and 4.5, are 125% and 150% of the 3.0 reference.
        // That makes 3.9 a WARNING and 5.0 REPLACE.
        assertEquals(listOf(3.0, 3.75, 4.5), listOf(s.reference, s.warning, s.replace))
        // The open jar is left out of highest, lowest and average.
        assertEquals(listOf(3, 1), listOf(s.highest!!.jar, s.lowest!!.jar))
        // The average is (3.0 + 3.9 + 5.0) / 3 = 3.9667, with the open jar left out.
        assertEquals(3.9667, s.average, 1e-3)

        val view = WebEdit.view(v, prev, null, listOf(prev), AssessmentProfile.DEFAULT, today, true, "")
        val row = view.readings.rows.first { it.id == "in_vll_a" }
        // Today's 480 against the previous visit's 470 is marked CHANGED, and that flags the
        // readings' status.
        assertEquals(listOf("480", "470", "CHANGED"), listOf(row.today, row.previous, row.state))
        assertTrue(view.readings.statusFlagged)
        assertEquals(1, view.readings.groups.first { it.name == "Input" }.reviewed)
        // With string A already present, the next string label offered is B.
        assertEquals("B", view.strings.nextLabel)
        // Jars 2 and 3 are at or above the warning limit, and only jar 3 is at or above the
        // replace limit, each out of four jars.
        assertEquals("2 / 4", view.outlook.warnings)
        assertEquals("1 / 4", view.outlook.replacements)
        assertEquals("Replace String A battery 3 now", view.outlook.replaceNow.single().title)
        assertEquals("RED", view.outlook.urgency)
        assertTrue(view.checklist.items.isNotEmpty())
    }
}

/*
 * Exercises the screenshot review of battery strings from start to finish. BacsMerge.merge folds
 * several screenshots' reads into one page. GenerexScreens.check, edit, dismiss and addWith then
 * return a new review state at each step, and accept writes the page onto a Visit. GenerexSession
 * keeps the pending and accepted reviews, and their image files, under a temporary directory.
 * BacsRebuild recovers a missing page from the review. Most cases start from the fixtures shotA
 * and shotB, which disagree on purpose.
 */
package com.rentania.upspm.core.generex

import com.rentania.upspm.core.visit.GenerexCapture
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Merging the screenshot reads, the review steps, the stored session and the rebuild of an accepted page. */
class BacsReviewTest {

    /**
     * JUnit gives each test a fresh directory, so the shot files, session files and stale images
     * written by one test never reach another.
     */
    @TempDir
    lateinit var dir: Path

    /** One screenshot's read of a string: rows as no to volts; a trailing "~" marks a row cut off. */
    private fun read(label: String, vararg rows: Pair<Int, String>, sum: String = "", unsure: List<Int> = emptyList(),
                     info: Map<String, String> = emptyMap()) = BacsShotRead(
        strings = listOf(BacsStringRead(label, rows.map { (no, v) ->
            BacsRow(no, v.removeSuffix("~"), "77.0", "3.2$no", "100", complete = !v.endsWith("~"))
        }, sumVoltage = sum, targetVoltage = "13.60".takeIf { sum.isNotEmpty() }.orEmpty(), unsure = unsure)),
        info = info, page = "UPS 1")

    /**
     * Each row gets Ri "3.2" plus its number, so battery 3 carries 3.23. The accept step later
     * expects that figure. Here battery 4 is cut off at "13.5", so its row is not complete.
     */
    private val shotA = read("String 01:", 1 to "13.60", 2 to "13.61", 3 to "13.46", 4 to "13.5~", info = mapOf("Number of Blocks:" to "5"))
    /**
     * The label differs from shotA only in case and number padding, and the info key differs in
     * case and colon. Battery 5 is both cut off and named unsure, and only this read carries the
     * 68.03 sum.
     */
    private val shotB = read("STRING 1", 3 to "13.64", 4 to "13.60", 5 to "13.58~", sum = "68.03", unsure = listOf(5),
        info = mapOf("Number of blocks" to "5"))

    @Test
    fun `merge matches strings by label and rows by number, whole rows decide and disagreements are flagged`() {
        // Each inner list is one screenshot. Its index becomes the number in BacsSeen and shots,
        // and that number plus one becomes the screenshot number in flag texts.
        val page = BacsMerge.merge(listOf(listOf(shotA), listOf(shotB)))
        // The two differently written labels end up as one string, and the first screenshot's
        // label is kept.
        val s = page.strings.single()
        assertEquals("String 01:", s.label)
        // Battery 4 takes the whole 13.60 over the cut-off 13.5 without a flag. Battery 3 keeps
        // the first shot's 13.46 while the two whole readings differ. Battery 5 exists only in
        // shotB.
        assertEquals(listOf("13.60", "13.61", "13.46", "13.60", "13.58"), s.rows.map { it.volts!!.value })
        assertEquals(listOf(0, 1), s.rows[3].shots)
        assertEquals(listOf(BacsSeen(0, "13.5"), BacsSeen(1, "13.60")), s.rows[3].volts!!.seen)
        assertEquals("68.03", s.sumVoltage!!.value)
        // Only one info entry survives, under the first screenshot's spelling of the key.
        assertEquals(mapOf("Number of Blocks:" to "5"), page.info.mapValues { it.value.value })
        // The fields in order are reason, string label, battery number, field ("" for a whole-row
        // problem), whether it needs review, and its source. All of them are in battery order.
        assertEquals(listOf(
            BacsFlag("the screenshots disagree: screenshot 1 shows 13.46; screenshot 2 shows 13.64", "String 01:", 3, "volts", true, "merge"),
            BacsFlag("battery 5 is cut off on every screenshot; check its figures", "String 01:", 5, "", true, "merge"),
            BacsFlag("the screen read was unsure of battery 5", "String 01:", 5, "", true, "merge"),
        ), page.flags)
        // Read as numbers, 13.6 and 13.60 agree.
        val same = BacsMerge.merge(listOf(listOf(read("S1", 1 to "13.6")), listOf(read("S1", 1 to "13.60"))))
        // "13.6" and "13.60" are the same as numbers, so these two screenshots agree.
        assertTrue(same.flags.isEmpty())
    }

    @Test
    fun `review steps - typing settles a disagreement, a later screenshot that differs is a conflict, dismissed stays dismissed`() {
        // Five rows match the expected count, yet ok is still false because the disagreement and
        // cut-off flags are open.
        val first = GenerexScreens.check(listOf(listOf(shotA), listOf(shotB)), expectedCount = 5)
        assertFalse(first.ok)
        // The label is matched loosely ("string 1" finds "String 01:") and the typed value is
        // trimmed before it is stored.
        val typed = GenerexScreens.edit(first, "string 1", 3, "volts", " 13.64 ")
        // rows[2] is battery 3, since rows are sorted by number from 1.
        val cell = typed.page.strings.single().rows[2].volts!!
        // The typed value wins, while seen keeps both screenshots' readings for later conflict
        // checks.
        assertEquals(BacsCell("13.64", listOf(BacsSeen(0, "13.46"), BacsSeen(1, "13.64")), typed = true), cell)
        // With 13.46 the five voltages add to 67.85. With 13.64 they add to
        // 13.60+13.61+13.64+13.60+13.58 = 68.03, which matches the page.
        assertTrue(typed.page.flags.none { it.no == 3 })
        // The voltages now add up to the 68.03 V the page shows, so the sum is no longer flagged.
        assertTrue(typed.page.flags.none { it.field == "sum" }, typed.page.flags.toString())
        val cut = typed.page.flags.first { it.no == 5 && it.reason.contains("cut off") }
        val calm = GenerexScreens.dismiss(typed, cut)
        // Typing a battery number the page lacks adds its row.
        val added = GenerexScreens.edit(calm, "String 1", 6, "ri", "3.3")
        assertEquals(listOf(1, 2, 3, 4, 5, 6), added.page.strings.single().rows.map { it.no })
        assertTrue(added.page.flags.any { it.no == 6 && it.field == "volts" && it.review })
        val progress = ArrayList<Int>()
        // The reader lambda stands in for the screen reader. It is called once per shot with the
        // effort "low", and its result is merged after the two earlier reads.
        val more = GenerexScreens.addWith(calm, listOf(BacsReader.Shot(ByteArray(0), "image/png", ArgbImage(1, 1, IntArray(1)))),
            { done, _, _ -> progress.add(done) }) { _, effort ->
            assertEquals("low", effort)
            read("String 1", 3 to "13.46", 5 to "13.58~")
        }
        // Progress is reported once, with zero done, before the single shot is read.
        assertEquals(listOf(0), progress)
        // The new read is appended, so there are three reads and the new screenshot is numbered 3
        // in flag texts.
        assertEquals(3, more.reads.size)
        val flags = more.page.flags
        assertTrue(BacsFlag("you typed 13.64, but screenshot 3, added later, shows 13.46", "String 01:", 3, "volts", true, "merge") in flags, flags.toString())
        // A later screenshot that disagrees only raises a conflict flag, and the typed value
        // stays.
        assertEquals("13.64", more.page.strings.single().rows[2].volts!!.value)
        // The dismissal of battery 5's cut-off flag survives the new merge, while its unsure flag
        // still asks for review.
        assertTrue(flags.filter { it.no == 5 && it.reason.contains("cut off") }.all { !it.review })
        assertTrue(flags.any { it.no == 5 && it.reason.contains("unsure") && it.review })

        // Accepting writes the string onto tester bank 101 and records the open flags and the page.
        val visit = Visit(id = "v-2", unitId = "u-1", unit = UpsUnit("u-1"),
            stringTests = listOf(StringTest("Bank A", 1, referenceImpedanceMilliOhm = 3.0, jars = emptyList())))
        val previous = visit.copy(id = "v-1", stringTests = listOf(StringTest("Main string", 101, referenceImpedanceMilliOhm = 3.5, jars = emptyList())))
        val done = GenerexScreens.accept(visit, more, GenerexCapture(shots = listOf("generex/a.png")), previous, "2026-12-12T10:00")
        // The page's string is written onto bank 101. It takes its label and reference from the
        // previous visit's bank 101 rather than from the page.
        val test = done.stringTests.single { it.testerBank == 101 }
        assertEquals("Main string" to 3.5, test.label to test.referenceImpedanceMilliOhm)
        // Battery 3's row holds the number, the Ri 3.23 and the typed 13.64.
        assertEquals(JarResult(3, 3.23, 13.64), test.jars[2])
        // The existing bank 1 is kept and the new bank 101 comes after it.
        assertEquals(listOf(1, 101), done.stringTests.map { it.testerBank })
        val cap = done.generexCapture
        assertEquals("2026-12-12T10:00" to "UPS 1", cap.acceptedAt to cap.title)
        // Open flags are stored as text in the form "<label> battery <no>: <reason>".
        assertTrue("String 01: battery 3: you typed 13.64, but screenshot 3, added later, shows 13.46" in cap.open, cap.open.toString())
        // The stored page holds no flags and no per-screenshot history.
        assertTrue(cap.page!!.flags.isEmpty() && cap.page!!.strings.single().rows.all { it.seen.isEmpty() && it.volts!!.seen.isEmpty() })
    }

    /**
     * The helper writes the relative path itself as the file's content, creating parent folders
     * first.
     */
    private fun file(rel: String) = File(dir.toFile(), rel).apply { parentFile.mkdirs(); writeText(rel) }

    @Test
    fun `session - stored, accepted with its pictures, reopened, cancelled and dropped`() {
        val d = dir.toFile()
        // Without an expected count, the review still merges the same two screenshots.
        val review = GenerexScreens.check(listOf(listOf(shotA), listOf(shotB)))
        val shots = listOf("generex/shot-1-1.png", "generex/shot-1-2.png", "generex/shot-1-3.png")
        shots.forEach { file(it) }
        // Three shots already exist for visit "1", so the next free name is number 4.
        assertEquals("generex/shot-1-4.png", GenerexSession.shotPath(d, "1", 1, png = true))
        val pending = GenerexPending("v-1", shots, review = review)
        // Three shots but only two reads in the review leave one shot unread.
        assertEquals(1, pending.unread)
        val f = File(d, GenerexSession.FILE)
        // Writing and reading back gives an equal object, and a malformed file reads as null
        // instead of throwing.
        GenerexSession.write(f, pending)
        assertEquals(pending, GenerexSession.read(f))
        f.writeText("{not json")
        assertNull(GenerexSession.read(f))

        // Cancel keeps the two reviewed shots and deletes the unread third.
        val kept = GenerexSession.cancel(d, pending, used = emptySet())!!
        assertEquals(shots.take(2), kept.shots)
        assertEquals(listOf(true, true, false), shots.map { File(d, it).exists() })

        // Accepting writes the pictures and deletes what the capture no longer holds.
        val stale = file("generex/values-2.png")
        val img = ArgbImage(2, 2, IntArray(4) { -1 })
        val visit = Visit(id = "v-1", unitId = "u-1", unit = UpsUnit("u-1"),
            generexCapture = GenerexCapture(tables = listOf("generex/values-1.png", "generex/values-2.png")))
        // One picture becomes values-1.png. values-2.png is no longer listed in the capture, so it
        // is deleted, and the accepted session is saved to ACCEPTED.
        val (acc, cap) = GenerexSession.acceptFiles(d, visit, kept, review, GenerexScreens.Pictures(listOf(img), null, emptyList()), "t1")
        assertEquals(GenerexCapture(shots.take(2), listOf("generex/values-1.png"), ""), cap)
        assertFalse(stale.exists())
        // The written PNG keeps the 2x2 size of the image given.
        assertEquals(2 to 2, BacsImage.pngSize(File(d, "generex/values-1.png").readBytes()))
        assertEquals(acc, GenerexSession.read(File(d, GenerexSession.ACCEPTED)))

        // Reopening reuses the accepted review only for the same visit and the same shots.
        val accepted = visit.copy(generexCapture = cap.copy(acceptedAt = "t1"))
        // Same visit and same shot list: the accepted session comes back with the new time and
        // marked as reopened.
        assertEquals(acc.copy(createdAt = "t2", reopened = true), GenerexSession.reopen(accepted, acc, "t2"))
        // The same shots in reversed order count as different, so the review is dropped while the
        // shots are kept.
        val fresh = GenerexSession.reopen(accepted, acc.copy(shots = shots.take(2).reversed()), "t2")!!
        assertEquals(Triple(null, shots.take(2), true), Triple(fresh.review, fresh.shots, fresh.reopened))
        // A visit whose capture has no acceptedAt cannot be reopened.
        assertNull(GenerexSession.reopen(visit, acc, "t2"))
        // A reopened session cancelled drops every shot not in use.
        GenerexSession.cancel(d, fresh, used = setOf(shots[0]))
        assertEquals(listOf(true, false), shots.take(2).map { File(d, it).exists() })
        // The digest of a file's content is a 64-character string.
        assertEquals(64, GenerexSession.digest(File(d, shots[0])).length)
    }

    @Test
    fun `rebuild restores the page of an accepted capture only from the same shots and the same figures`() {
        // The sum 27.21 equals 13.60 + 13.61, so the page raises no sum flag.
        val review = GenerexScreens.check(listOf(listOf(read("String 1", 1 to "13.60", 2 to "13.61", sum = "27.21"))))
        val shots = listOf("generex/a.png")
        val base = Visit(id = "v-1", unitId = "u-1", unit = UpsUnit("u-1"))
        val done = GenerexScreens.accept(base, review, GenerexCapture(shots = shots), null, "t1")
        assertFalse(BacsRebuild.needed(done))
        val old = done.copy(generexCapture = done.generexCapture.copy(page = null, title = ""))
        assertTrue(BacsRebuild.needed(old))
        val cap = BacsRebuild.fromAccepted(old, review, shots)
        assertNotNull(cap)
        // The rebuilt page is the printable form of the review's page, and the title comes from
        // the page.
        assertEquals(GenerexScreens.printable(review.page) to "UPS 1", cap.page to cap.title)
        // A different shot list means the review cannot belong to this capture, so nothing is
        // rebuilt.
        assertNull(BacsRebuild.fromAccepted(old, review, listOf("generex/b.png")))
        val other = GenerexScreens.check(listOf(listOf(read("String 1", 1 to "13.60", 2 to "13.16"))))
        // A review whose figures differ from the accepted jars (13.16 against the stored 13.61) is
        // refused.
        assertNull(BacsRebuild.fromAccepted(old, other, shots))
        assertNull(BacsRebuild.fromAccepted(old, null, shots))
    }
}

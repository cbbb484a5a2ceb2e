/*
 * Checks the three-way merge of a visit and the photo-sync helpers it uses, with every visit
 * copied from one shared ancestor. VisitMerge.threeWay compares ancestor, local copy and server
 * copy, and reports the fields taken from the server, the fields in conflict and whether the
 * server won. PhotoSync builds a hashable state from one visit and merges it into another. It also
 * lists photos and Generex shots whose files are absent. StrayPhotos returns the file names that
 * no record in the visit refers to.
 */
package com.rentania.upspm.core.visit

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertSame

/** Syncing one visit between two devices and the server. */
class VisitSyncTest {
    /**
     * The common ancestor. A field counts as changed only where a copy overrides it.
     */
    private val base = Visit(id = "v1", unitId = "u1", startedAt = "2026-10-01T09:00:00", unit = UpsUnit(id = "u1"),
        memo = "m", manager = "Ann", photos = listOf(photo("p1")))

    /**
     * The file path is built from the id, so photo "p2" lives at photos/p2.jpg; the missing-file
     * checks depend on that.
     */
    private fun photo(id: String, edited: String = "", caption: String = "") =
        Photo(id = id, kind = PhotoKind.DISPLAY, file = "photos/$id.jpg", editedAt = edited, caption = caption)

    @Test
    fun `three-way merge of a visit`() {
        // Local changes the memo, the manager, the p1 caption and edit time, and the battery test.
        val local = base.copy(memo = "local memo", manager = "Bob",
            photos = listOf(photo("p1", "2026-10-01T10:00:00Z", "mine")),
            batteryTest = BatteryTestRecord(method = "load", chosenByHand = true))
        // The server changes the job, the manager, the report path, p1 and the battery test, adds
        // p2 and records p9 as deleted.
        val server = base.copy(jobNumber = "123", manager = "Cat", dropboxReportPath = "/r.docx",
            photos = listOf(photo("p1", "2026-10-01T11:00:00Z", "theirs"), photo("p2")), deletedPhotoIds = listOf("p9"),
            batteryTest = BatteryTestRecord(method = "runtime"))
        val r = VisitMerge.threeWay(base, local, server)
        // Only the server changed the job; only local changed the memo; both changed the manager.
        assertEquals(listOf("jobNumber"), r.tookServer)
        assertEquals(listOf("manager"), r.conflicts)
        // The manager conflict keeps local "Bob". The battery test differs on both sides, yet
        // keeps local "load" and is not listed as a conflict.
        assertEquals(listOf("123", "local memo", "Bob", "/r.docx", "load"),
            listOf(r.visit.jobNumber, r.visit.memo, r.visit.manager, r.visit.dropboxReportPath, r.visit.batteryTest.method))
        // Photos go through PhotoSync: the later edit wins, new photos and deletions come along.
        assertEquals(listOf("theirs", ""), r.visit.photos.map { it.caption })
        assertEquals(listOf("p9"), r.visit.deletedPhotoIds)
        // A completed server copy wins the conflicts; with no ancestor every difference conflicts.
        val won = VisitMerge.threeWay(base, local, server.copy(completed = true))
        assertEquals(true, won.serverWon)
        assertEquals("Cat", won.visit.manager)
        // With a null ancestor, giving local the server's battery test keeps that field out of the
        // expected list jobNumber, manager, memo.
        assertEquals(listOf("jobNumber", "manager", "memo"), VisitMerge.threeWay(null, local.copy(batteryTest = server.batteryTest), server).conflicts)
    }

    @Test
    fun `photo sync state, merge, missing files and strays`() {
        val mine = base.copy(photos = listOf(photo("p1", "2026-10-01T12:00:00Z", "mine")))
        // p3 is both listed as a photo and recorded as deleted. Suggestion s1 points at photo p2
        // and s2 at "px", which no photo has.
        val theirs = base.copy(photos = listOf(photo("p1", "2026-10-01T11:00:00Z", "theirs"), photo("p2"), photo("p3")),
            deletedPhotoIds = listOf("p3"),
            suggestions = listOf(Suggestion("s1", source = "p2", values = mapOf("A" to "1")), Suggestion("s2", source = "px")))
        // s2 is dropped from the state because "px" is not among the photos.
        val state = PhotoSync.stateOf(theirs)
        // Only readings whose photo travels with the state are sent.
        assertEquals(listOf("s1"), state.readings.map { it.id })
        // Two states built from the same visit hash alike; a visit with different photos hashes
        // differently.
        assertEquals(PhotoSync.hash(state), PhotoSync.hash(PhotoSync.stateOf(theirs)))
        assertNotEquals(PhotoSync.hash(state), PhotoSync.hash(PhotoSync.stateOf(mine)))

        // mine's p1 at 12:00 is later than theirs at 11:00, so "mine" is kept. p2 is added, and p3
        // stays out because theirs deletes it.
        val merged = PhotoSync.merge(mine, state)
        assertEquals(listOf("p1" to "mine", "p2" to ""), merged.photos.map { it.id to it.caption })
        assertEquals(listOf("p3"), merged.deletedPhotoIds)
        assertEquals(listOf("s1"), merged.suggestions.map { it.id })
        // Merging the same state a second time returns the very same instance, so an unchanged
        // merge can be detected by identity.
        assertSame(merged, PhotoSync.merge(merged, state))

        val dir = Files.createTempDirectory("photosync").toFile()
        try {
            File(dir, "photos").mkdirs()
            File(dir, "photos/p1.jpg").writeText("jpeg")
            // p1 has content, while p2 is zero-length; only p2 is reported missing.
            File(dir, "photos/p2.jpg").writeText("")
            assertEquals(listOf("p2"), PhotoSync.missingFiles(dir, merged).map { it.id })
            assertEquals(listOf("photos/p2.jpg"), PhotoSync.missingPaths(dir, merged))
            // Of the two shots, only "generex/a.png" is reported; the "../x.png" entry is not
            // listed.
            assertEquals(listOf("generex/a.png"),
                PhotoSync.missingGenerexFiles(dir, merged.copy(generexCapture = GenerexCapture(shots = listOf("generex/a.png", "../x.png")))))
        } finally {
            dir.deleteRecursively()
        }

        // The referenced names are p1.jpg, pdeadbee0.jpg (a photo file), p0000000b (a deletion)
        // and p0000000c.jpg (a Generex shot).
        val v = base.copy(photos = listOf(photo("p1"), Photo("x", PhotoKind.DISPLAY, "photos/pdeadbee0.jpg")),
            deletedPhotoIds = listOf("p0000000b"), generexCapture = GenerexCapture(shots = listOf("generex/p0000000c.jpg")))
        // Every referenced name is left out, the upper-case name is not returned, and the repeated
        // p0000000a.jpg appears once.
        assertEquals(listOf("p0000000a.jpg", "pdeadbeef.jpg"), StrayPhotos.find(v, listOf("p0000000a.jpg", "p0000000b.jpg",
            "p0000000c.jpg", "pdeadbee0.jpg", "p1.jpg", "P0000000D.jpg", "p0000000a.jpg", "pdeadbeef.jpg")))
    }
}

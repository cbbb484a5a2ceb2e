package com.rentania.upspm.core.generex

import com.rentania.upspm.core.ai.OpenRouter
import com.rentania.upspm.core.visit.GenerexCapture
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Visit
import kotlinx.serialization.Serializable

/**
 * Reads Generex BACS screenshots into one checked [BacsPage], lets the user
 * correct it, and crops the pictures the report carries.
 */
object GenerexScreens {

    /** Battery strings shown side by side on one report picture. */
    const val STRINGS_PER_PICTURE = 3

    /** Reads one screenshot at the given effort. */
    fun interface ReadOne {
        fun read(shot: BacsReader.Shot, effort: String): BacsShotRead
    }

    /** The readings of every screenshot and the checked page merged from them. */
    @Serializable
    data class Review(
        val reads: List<List<BacsShotRead>>,
        val page: BacsPage,
        val reread: Boolean = false,
        /** The count the user expects, passed on to the checks. */
        val expectedCount: Int? = null,
    ) {
        /**
         * Whether the review passes is decided by the checked page, not by the reads.
         */
        val ok: Boolean get() = page.ok

        /** Time spent reading the screenshots. */
        val millis: Long get() = reads.sumOf { pass -> pass.sumOf { it.millis } }

        /** Cost of reading the screenshots, or null when no read reported one. */
        val costUsd: Double? get() = reads.flatten().mapNotNull { it.costUsd }.takeIf { it.isNotEmpty() }?.sum()

        /** Smallest positive row pitch of the first read of each screenshot, or 0. */
        val rowPitchPx: Int get() = reads.mapNotNull { pass -> pass.firstOrNull()?.rowPitchPx?.takeIf { it > 0 } }.minOrNull() ?: 0
    }

    /** Read every screenshot with [model] and merge the readings into one checked page. */
    fun read(
        client: OpenRouter,
        shots: List<BacsReader.Shot>,
        expectedCount: Int? = null,
        model: String = OpenRouter.VISION_MODEL,
        progress: (done: Int, total: Int, reread: Boolean) -> Unit = { _, _, _ -> },
    ): Review = readWith(shots, expectedCount, progress, reader(client, model))

    /** The read call, bound to the client, screen by screen. */
    fun reader(client: OpenRouter, model: String = OpenRouter.VISION_MODEL): ReadOne =
        ReadOne { shot, effort -> BacsReader.read(client, shot, model, effort) }

    /** Read every screenshot once with [one], reporting [progress], and check the merged result. */
    fun readWith(
        shots: List<BacsReader.Shot>,
        expectedCount: Int?,
        progress: (done: Int, total: Int, reread: Boolean) -> Unit,
        one: ReadOne,
    ): Review {
        require(shots.isNotEmpty()) { "no screenshots" }
        // Every screenshot is read once at low effort; progress is reported before each read with
        // the count done so far, so the last call shows total minus one.
        val first = shots.mapIndexed { i, s -> progress(i, shots.size, false); listOf(one.read(s, "low")) }
        return check(first, expectedCount)
    }

    /**
     * Read [shots] and merge their readings into [review] without retyping the rest.
     * A typed figure that a later screenshot reads differently is flagged for the user.
     */
    fun addWith(
        review: Review,
        shots: List<BacsReader.Shot>,
        progress: (done: Int, total: Int, reread: Boolean) -> Unit,
        one: ReadOne,
    ): Review {
        require(shots.isNotEmpty()) { "no screenshots" }
        val first = shots.mapIndexed { i, s -> progress(i, shots.size, false); listOf(one.read(s, "low")) }
        return combine(review, first)
    }

    /**
     * Merge [added] readings into [review] after its own, so screenshots already
     * taken are not read again.
     */
    fun combine(review: Review, added: List<List<BacsShotRead>>): Review {
        val old = review.reads.size
        val reads = review.reads + added
        val merged = BacsMerge.merge(reads)

        // A figure the user typed is kept over a new reading; an added screenshot
        // that reads it differently raises a conflict.
        val conflicts = mutableListOf<BacsFlag>()
        val typed = HashSet<Triple<String, Int?, String>>()
        // Returns the new reading unless the user typed the earlier figure.
        fun cell(prev: BacsCell?, now: BacsCell?, strLabel: String, no: Int?, field: String): BacsCell? {
            if (prev == null || !prev.typed) return now
            // Every typed figure is recorded here, conflict or not, so that the merge flags on it
            // can be dropped below.
            typed.add(Triple(BacsReader.label(strLabel), no, field))
            val seen = now?.seen ?: emptyList()
            // Only readings from the added screenshots can disagree with what was typed.
            val later = seen.filter { it.shot >= old && !sameReading(it.value, prev.value) }
            if (later.isNotEmpty()) {
                val reads = later.groupBy { it.shot }.entries.joinToString("; ") { (n, rs) ->
                    "screenshot ${n + 1}, added later, shows ${rs.map { it.value }.distinct().joinToString(" or ")}"
                }
                conflicts.add(BacsFlag("you typed ${prev.value}, but $reads", strLabel, no, field, true, "merge"))
            }
            // The typed value stays, but the cell takes the new merge's readings so later checks
            // see every screenshot.
            return BacsCell(prev.value, seen, true)
        }

        val before = review.page.strings.associateBy { BacsReader.label(it.label) }
        val strings = merged.strings.map { s ->
            val p = before[BacsReader.label(s.label)] ?: return@map s
            val prevRows = p.rows.associateBy { it.no }
            val rows = s.rows.map { r ->
                val q = prevRows[r.no] ?: return@map r
                r.copy(
                    volts = cell(q.volts, r.volts, s.label, r.no, "volts"),
                    temp = cell(q.temp, r.temp, s.label, r.no, "temp"),
                    ri = cell(q.ri, r.ri, s.label, r.no, "ri"),
                    charge = cell(q.charge, r.charge, s.label, r.no, "charge"),
                )
            }
            // Earlier rows missing from the new merge are kept when the user typed any
            // of their figures; the others are dropped.
            val kept = p.rows.filter { q -> s.rows.none { it.no == q.no } && listOf(q.volts, q.temp, q.ri, q.charge).any { it?.typed == true } }
            kept.forEach { q ->
                listOf("volts" to q.volts, "temp" to q.temp, "ri" to q.ri, "charge" to q.charge)
                    .forEach { (f, c) -> if (c?.typed == true) typed.add(Triple(BacsReader.label(s.label), q.no, f)) }
            }
            s.copy(
                rows = (rows + kept).sortedBy { it.no },
                sumVoltage = cell(p.sumVoltage, s.sumVoltage, s.label, null, "sum"),
                targetVoltage = cell(p.targetVoltage, s.targetVoltage, s.label, null, "target"),
            )
        }
        // Merge flags on figures the user typed no longer apply; the conflicts take their place.
        val flags = merged.flags.filterNot { f ->
            f.kind == "merge" && (Triple(BacsReader.label(f.string), f.no, f.field) in typed ||
                (f.field.isBlank() && f.no != null && typed.any { it.first == BacsReader.label(f.string) && it.second == f.no }))
        } + conflicts
        // Same pitch rule as rowPitchPx, worked out over the combined reads, since the new
        // review's reads are not built yet.
        val pitch = reads.mapNotNull { rs -> rs.firstOrNull()?.rowPitchPx?.takeIf { it > 0 } }.minOrNull() ?: 0
        val checked = BacsCheck.check(merged.copy(strings = strings, flags = flags), review.expectedCount, pitch)
        // A flag the user already dismissed stays dismissed when the recheck raises it again.
        val settled = review.page.flags.filterNot { it.review }.toSet()
        return review.copy(
            reads = reads,
            page = checked.copy(flags = checked.flags.map { f -> val c = f.copy(review = false); if (f.review && c in settled) c else f }),
        )
    }

    /** Whether two readings agree: as numbers when both parse, else as trimmed text. */
    private fun sameReading(a: String, b: String): Boolean {
        val x = a.trim().toDoubleOrNull()
        val y = b.trim().toDoubleOrNull()
        // Numbers are compared with a small tolerance so 3.10 and 3.1 count as the same reading.
        if (x != null && y != null) return kotlin.math.abs(x - y) < 1e-9
        return a.trim() == b.trim()
    }

    /** Merge the readings and run the checks on them. */
    fun check(reads: List<List<BacsShotRead>>, expectedCount: Int? = null): Review {
        val merged = BacsMerge.merge(reads)
        val pitch = reads.mapNotNull { rs -> rs.firstOrNull()?.rowPitchPx?.takeIf { it > 0 } }.minOrNull() ?: 0
        val page = BacsCheck.check(merged, expectedCount, pitch)
        return Review(reads, page, expectedCount = expectedCount)
    }

    /**
     * Type [value] into one figure of a string ([no] null for the string's sum or
     * target voltage) and check the page again. Flags the user dismissed earlier
     * stay dismissed.
     */
    fun edit(review: Review, string: String, no: Int?, field: String, value: String): Review {
        val v = value.trim()
        val key = BacsReader.label(string)
        // A typed string total is a confirmed figure.
        fun typed(prev: BacsCell?) = BacsCell(v, prev?.seen ?: emptyList(), typed = true)
        // A typed battery figure keeps the readings seen for that cell.
        fun typedCell(prev: BacsCell?) = BacsCell(v, prev?.seen ?: emptyList(), typed = true)
        val strings = review.page.strings.map { s ->
            if (BacsReader.label(s.label) != key) return@map s
            if (no == null) when (field) {
                "sum" -> s.copy(sumVoltage = typed(s.sumVoltage))
                "target" -> s.copy(targetVoltage = typed(s.targetVoltage))
                else -> s
            } else {
                // Typing a figure for a battery number the page lacks adds that row, so the user
                // can fill in rows no screenshot showed.
                val rows = if (s.rows.any { it.no == no }) s.rows else s.rows + BacsMergedRow(no = no)
                s.copy(rows = rows.map { r ->
                    if (r.no != no) r else when (field) {
                        "volts" -> r.copy(volts = typedCell(r.volts))
                        "temp" -> r.copy(temp = typedCell(r.temp))
                        "ri" -> r.copy(ri = typedCell(r.ri))
                        "charge" -> r.copy(charge = typedCell(r.charge))
                        else -> r
                    }
                }.sortedBy { it.no })
            }
        }
        // Merge flags on the figure just typed are settled by it; the recheck below
        // reports whatever still holds.
        val flags = review.page.flags.filterNot { f ->
            f.kind == "merge" && BacsReader.label(f.string) == key && f.no == no &&
                (f.field == field || f.field.isBlank())
        }
        // The pitch comes from the stored reads, because editing never changes them.
        val checked = BacsCheck.check(review.page.copy(strings = strings, flags = flags), review.expectedCount, review.rowPitchPx)
        val settled = review.page.flags.filterNot { it.review }.toSet()
        return review.copy(
            page = checked.copy(flags = checked.flags.map { f ->
                val calmed = f.copy(review = false)
                // Only flags that are the same once review is off count as dismissed; one with a
                // changed reason asks for review again.
                if (f.review && calmed in settled) calmed else f
            })
        )
    }

    /** The user has looked at a finding and accepts it as it stands. */
    fun dismiss(review: Review, flag: BacsFlag): Review {
        // Flags are compared as whole values, so every flag equal to the given one is calmed.
        val flags = review.page.flags.map { if (it == flag) it.copy(review = false) else it }
        return review.copy(page = review.page.copy(flags = flags))
    }

    /**
     * Crop the report pictures out of the saved screenshots: the strings side by side,
     * [STRINGS_PER_PICTURE] to a picture, then a separate picture of the whole information
     * table, each built only when a screenshot shows it.
     *
     * Each string's pieces from the screenshots are aligned to one grid width and stitched.
     */
    fun pictures(review: Review, shots: List<BacsReader.Shot>): Pictures {
        val problems = mutableListOf<String>()
        val seams = mutableListOf<BacsImage.Seam>()
        val tables = review.page.strings.mapNotNull { s ->
            val key = BacsReader.label(s.label)
            val pieces = shots.indices.mapNotNull { pieceAt(review, shots, it, key) }
            if (pieces.isEmpty()) {
                problems.add("No screenshot shows where ${s.label} is, so its table could not be cropped.")
                return@mapNotNull null
            }
            // The piece showing the earliest complete row anchors the width.
            val anchor = pieces.minByOrNull { it.complete.minOrNull() ?: Int.MAX_VALUE }!!
            val aligned = pieces.map { p ->
                if (p === anchor) return@map p
                // Other pieces take the anchor's left and right edges so every piece has one width
                // and the stitched table lines up; only the bottom is re-found, inset by one pixel
                // on each side so the tightening searches inside the borders.
                val rough = PxRect(anchor.grid.left + 1, p.grid.top + 1, anchor.grid.right - 1, p.grid.bottom - 1)
                // The pitch handed to the tightening is the median row band height of this piece,
                // e.g. bands of 10, 12 and 14 px give 12; a piece with no row bands falls back to
                // 12.
                val bottom = BacsImage.tightenGrid(p.image, rough, p.rows.values.map { it.last - it.first + 1 }.sorted().let { if (it.isEmpty()) 12 else it[it.size / 2] }).bottom
                val grid = PxRect(anchor.grid.left, p.grid.top, anchor.grid.right, bottom)
                BacsImage.Piece(p.shot, p.image, grid, p.rows, p.complete, p.covered)
            }
            val stitched = BacsImage.stitch(aligned)
            problems.addAll(stitched.problems); seams.addAll(stitched.seams)
            val img = stitched.image
            // A narrow table is scaled up by a whole factor of at most 4, e.g. 100 px wide gives
            // ceil(3.2) = 4 and 200 px gives 2.
            if (img.width < 320) BacsImage.scale(img, kotlin.math.min(kotlin.math.ceil(320.0 / img.width), 4.0)) else img
        }
        // Tables are grouped in threes in page order; the last picture may hold fewer.
        val mosaics = tables.chunked(STRINGS_PER_PICTURE).map { BacsImage.sideBySide(it) }
        val info = shots.indices.firstNotNullOfOrNull { infoPictureAt(review, shots, it) }
        // The problem is raised only when some screenshot found the table but none showed it whole
        // and uncovered.
        if (info == null && review.reads.any { rs -> rs.firstOrNull()?.infoBox != null }) {
            problems.add("No screenshot shows the whole information table clear of the screenshot toolbar; the report leaves it out. Take one more screenshot of it to include it.")
        }
        return Pictures(mosaics, info, problems.distinct(), seams)
    }

    class Pictures(val tables: List<ArgbImage>, val info: ArgbImage?, val problems: List<String>, val seams: List<BacsImage.Seam> = emptyList())

    /**
     * The part of a screenshot that belongs to one battery string: its grid box,
     * its row bands in pixels and which rows are read whole, or null when this
     * screenshot does not show the string or has no box for it.
     */
    private fun pieceAt(review: Review, shots: List<BacsReader.Shot>, i: Int, key: String): BacsImage.Piece? {
        val img = shots[i].image
        /**
         * Only the first read of a screenshot gives its boxes; a screenshot with no read gives no
         * piece.
         */
        val read = review.reads.getOrNull(i)?.firstOrNull() ?: return null
        val str = read.strings.firstOrNull { BacsReader.label(it.label) == key } ?: return null
        val box = str.box ?: return null
        /**
         * Pitch is held to at least 6 px so the grid tightening always has a usable row height.
         */
        val pitch = BacsReader.pitchPx(str, img.height).coerceAtLeast(6)
        val grid = BacsImage.tightenGrid(img, box.toPx(img.width, img.height), pitch)
        val rows = str.rows.mapNotNull { r ->
            if (r.y0 == null || r.y1 == null) null
            else r.no to (r.y0 * img.height).toInt()..(r.y1 * img.height).toInt()
        }.toMap()
        val complete = str.rows.filter { it.complete }.map { it.no }.toSet()
        val covered = read.overlays.map { it.toPx(img.width, img.height) }
        return BacsImage.Piece(i, img, grid, rows, complete, covered)
    }

    /** The information table cropped from screenshot [i], or null unless it shows the whole table uncovered. */
    private fun infoPictureAt(review: Review, shots: List<BacsReader.Shot>, i: Int): ArgbImage? {
        val read = review.reads.getOrNull(i)?.firstOrNull() ?: return null
        val box = read.infoBox ?: return null
        val img = shots[i].image
        val px = box.toPx(img.width, img.height)
        val covered = read.overlays.any { it.toPx(img.width, img.height).intersects(px) }
        // A box within two pixels of the bottom or one of the top is taken to run off the
        // screenshot.
        val cut = px.bottom >= img.height - 2 || px.top <= 1
        if (!read.infoComplete || covered || cut) return null
        val pitch = read.rowPitchPx.let { if (it > 0) it else 12 }.coerceAtLeast(6)
        var crop = BacsImage.crop(img, BacsImage.tightenTable(img, px, pitch))
        // Scaled by a whole factor of at most 3 toward 900 px, e.g. 400 px wide gives ceil(2.25) =
        // 3.
        if (crop.width < 900) crop = BacsImage.scale(crop, kotlin.math.min(kotlin.math.ceil(900.0 / crop.width), 3.0))
        return crop
    }

    /** Captions of the photos that hold Generex page captures. */
    val PAGE_CAPTIONS: Set<String> = setOf("Generex BACS battery status", "Generex UPS status", "Generex card")

    /** Whether [p] is one of the Generex page captures. */
    fun isPageCapture(p: Photo) = p.kind == PhotoKind.OTHER && p.caption in PAGE_CAPTIONS

    /**
     * Write the reviewed page into [visit] through [BacsToStrings], recording on [capture]
     * the time, the open review flags, the printable page and the screen title.
     *
     * Photos listed in [fromPhotos] that are not page captures are marked as not being one.
     */
    fun accept(
        visit: Visit,
        review: Review,
        capture: GenerexCapture,
        previous: Visit?,
        now: String,
        fromPhotos: Collection<String> = emptyList(),
    ): Visit {
        // Only flags still asking for review are recorded, each led by its string and battery
        // number when it has them.
        val open = review.page.flags.filter { it.review }.map { f ->
            val head = listOfNotNull(f.string.takeIf { it.isNotBlank() }, f.no?.let { "battery $it" }).joinToString(" ")
            if (head.isBlank()) f.reason else "$head: ${f.reason}"
        }
        // The first page title any screenshot shows.
        val title = review.reads.flatten().firstNotNullOfOrNull { it.page.trim().takeIf { s -> s.isNotBlank() } }.orEmpty()
        val applied = BacsToStrings.apply(visit, review.page, previous, now, capture.copy(now = now, open = open, page = printable(review.page), title = title))
        return applied.copy(photos = applied.photos.map { p ->
            if (p.id in fromPhotos && !isPageCapture(p)) p.copy(pageCapture = false) else p
        })
    }

    /**
     * Printed cells drop their per-screenshot readings, keeping only the value and whether it was
     * typed.
     */
    private fun printableCell(x: BacsCell?) = x?.copy(seen = emptyList())

    /** The page as printed: cells without their per-screenshot readings, and no flags. */
    fun printable(page: BacsPage): BacsPage = BacsPage(
        strings = page.strings.map { s ->
            s.copy(
                rows = s.rows.map { r -> r.copy(volts = printableCell(r.volts), temp = printableCell(r.temp), ri = printableCell(r.ri), charge = printableCell(r.charge), seen = emptyList()) },
                sumVoltage = printableCell(s.sumVoltage),
                targetVoltage = printableCell(s.targetVoltage),
            )
        },
        info = page.info.mapValues { it.value.copy(seen = emptyList()) },
        lines = page.lines,
    )

    /** The page as plain text. */
    fun text(page: BacsPage): String = buildString {
        for (s in page.strings) {
            appendLine("${s.label}  (${s.rows.size} batteries)")
            appendLine("%4s %8s %8s %8s %6s".format("No.", "V", "Temp ${s.tempUnit}", "Ri m\u03a9", "Chg %"))
            for (r in s.rows) {
                // A missing charge prints blank rather than a dash.
                appendLine("%4d %8s %8s %8s %6s".format(r.no, r.volts?.value ?: "-", r.temp?.value ?: "-", r.ri?.value ?: "-", r.charge?.value ?: ""))
            }
            appendLine("  \u03a3 Voltage ${s.sumVoltage?.value ?: "-"} V, target ${s.targetVoltage?.value ?: "-"} V")
        }
        if (page.info.isNotEmpty()) {
            appendLine("Info:")
            for ((k, v) in page.info) appendLine("  $k: ${v.value}")
        }
        if (page.flags.isEmpty()) appendLine("Checks: all passed")
        else {
            // A page can pass with flags present when they are notes only.
            appendLine("Checks: " + if (page.ok) "passed, with notes" else "needs review")
            for (f in page.flags) {
                val s = if (f.review) "review" else "note"
                val head = listOfNotNull(f.string.takeIf { it.isNotBlank() }, f.no?.let { "battery $it" }).joinToString(" ")
                appendLine("  [$s] " + (if (head.isBlank()) "" else "$head: ") + f.reason)
            }
        }
    }
}

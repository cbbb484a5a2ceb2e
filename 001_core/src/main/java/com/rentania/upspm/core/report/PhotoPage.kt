package com.rentania.upspm.core.report

import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoEnhance
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.Visit
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * The photo page, laid out free and without a grid.
 *
 * It holds one photograph each of the UPS unit, the open battery cabinet
 * and the thermal image:
 *
 *  - The UPS unit is the overall photograph of the device.
 *  - The battery cabinet is the cabinet taken while it is open.
 *  - The thermal image is an infrared frame, classified INFRARED.
 *
 * A slot the visit cannot fill falls back to earlier reports on the same
 * unit. The newest visit is tried first, so today's photograph always wins.
 */
object PhotoPage {

    /** Default long edge photographs are scaled to. */
    const val MAX_SIDE = 1400

    /** Which photo kinds can fill each slot on this page, in order of preference. */
    internal val KINDS = mapOf(
        Slot.UNIT to listOf(
            PhotoKind.UPS_UNIT,
            PhotoKind.DISPLAY,
            PhotoKind.NAMEPLATE,
        ),
        Slot.CABINET to listOf(PhotoKind.BATTERY_CABINET),
        Slot.THERMAL to listOf(PhotoKind.INFRARED),
    )

    /**
     * A caption that names the whole unit. Only a photograph of the unit's
     * kinds, or of kind OTHER, whose caption says what it is may be taken
     * for the unit by its caption.
     *
     * Matches "UPS front.jpg", not "ups_house_unit.jpg".
     */
    private val UNIT_CAPTION = Regex("\\b(ups|unit|front|overview|whole)\\b", RegexOption.IGNORE_CASE)

    /** Which part of the device the photograph depicts. */
    enum class Slot(val label: String) {
        UNIT("UPS unit"),
        CABINET("Battery cabinet, open"),
        THERMAL("Thermal image"),
    }

    /** The slot a photograph belongs to, or null for a kind that has no slot. */
    fun slotOf(kind: PhotoKind): Slot? = KINDS.entries.firstOrNull { kind in it.value }?.key

    /**
     * The photographs a slot may draw on: for the unit, those whose caption
     * names the unit first, then the slot's own kinds in order.
     * A photograph kept out of the report never appears.
     */
    internal fun candidates(v: Visit, slot: Slot): List<Photo> {
        val kinds = KINDS.getValue(slot)
        // Only an explicit false excludes a photograph; null counts as included.
        val usable = v.photos.filter { it.inReport != false }
        val named = if (slot == Slot.UNIT) {
            // A named photograph of a unit kind also appears in the kind lists below. The distinct
            // call keeps only its first, higher-ranked position.
            usable.filter { it.kind in kinds + PhotoKind.OTHER && UNIT_CAPTION.containsMatchIn(it.caption) }
        } else {
            emptyList()
        }
        return (named + (kinds.flatMap { kind -> usable.filter { it.kind == kind } })).distinct()
    }

    /** Other visits to the same unit on or before the visit's day, newest first. */
    internal fun earlier(visit: Visit, history: List<Visit>): List<Visit> =
        history
            .filter {
                // The unit id check drops every visit when it is blank, so unknown units never
                // borrow photographs. The dates compare as their first ten characters, which
                // orders correctly for ISO dates. A visit later the same day still qualifies.
                it.id != visit.id &&
                    it.unitId == visit.unitId &&
                    visit.unitId.isNotBlank() &&
                    it.startedAt.take(10) <= visit.startedAt.take(10)
            }
            .sortedByDescending { it.startedAt }

    /**
     * Pick one printable photograph per slot. The visit's own photographs
     * come first; only slots still empty reach back to earlier visits, so
     * today's shot always wins.
     */
    fun gather(
        visit: Visit,
        history: List<Visit>,
        source: Source,
        decoder: Decoder,
        maxSide: Int = MAX_SIDE,
    ): List<Shown> {
        val picked = HashMap<Slot, Shown>()

        // Every candidate of a visit is tried before any older visit is
        // touched: the order is the precedence.
        fun scan(v: Visit, fromThisVisit: Boolean) {
            for (slot in Slot.entries) {
                // Slots filled by a newer visit are skipped, so an older visit fills only gaps.
                if (slot in picked) continue
                for (photo in candidates(v, slot)) {
                    val bytes = source.photo(v, photo) ?: continue
                    // A decoder that throws or returns null moves on to the next candidate instead
                    // of failing the page.
                    val decoded = runCatching { decoder.decode(bytes, maxSide) }.getOrNull() ?: continue
                    // Only the thermal image carries a title: its readings.
                    picked[slot] = shown(
                        slot,
                        decoded,
                        title = if (slot == Slot.THERMAL) Appendix.readings(photo) else "",
                        v,
                        fromThisVisit,
                        photo.id,
                    )
                    // The first photograph that yields bytes and decodes fills the slot;
                    // lower-ranked candidates are never read.
                    break
                }
            }
        }

        scan(visit, fromThisVisit = true)
        for (older in earlier(visit, history)) {
            // Older visits are not read once every slot is filled.
            if (picked.size == Slot.entries.size) break
            scan(older, fromThisVisit = false)
        }

        // Slot order: the UPS unit, the open cabinet, the thermal image.
        return Slot.entries.mapNotNull { picked[it] }
    }

    private fun shown(slot: Slot, decoded: Decoded, title: String, visit: Visit, fromThisVisit: Boolean, photoId: String) =
        Shown(
            slot = slot,
            dataUri = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(decoded.jpeg),
            width = decoded.width,
            height = decoded.height,
            title = title,
            date = longDate(visit.startedAt).let { if (fromThisVisit || it.isBlank()) "" else "From the $it report" },
            photoId = if (fromThisVisit) photoId else "",
        )

    /** An embeddable image with the facts its caption needs.
     *
     * @property title the thermal image's readings; empty for the other
     *  photographs.
     * @property date the earlier report the photograph comes from; blank
     *  for today's photograph.
     * @property photoId the photograph's id when it is from this visit;
     *  empty for one taken from an earlier report.
     */
    class Shown(
        val slot: Slot,
        val dataUri: String,
        val width: Int,
        val height: Int,
        val title: String,
        val date: String,
        val photoId: String = "",
    )

    /** Where the photographs' bytes come from. */
    interface Source {
        fun photo(v: Visit, p: Photo): ByteArray?
    }

    /** Decodes, scales to maxSide and re-encodes as JPEG. */
    interface Decoder {
        fun decode(bytes: ByteArray, maxSide: Int): Decoded?
    }

    class Decoded(val jpeg: ByteArray, val width: Int, val height: Int)

    /** Reads photographs out of a visit directory. */
    class Folder(private val visitsDir: File) : Source {
        private fun dir(v: Visit): File? {
            // The id is validated before it names a directory, and childOf failures count as no
            // photograph.
            if (!FileStore.validId(v.id)) return null
            return runCatching { FileStore.childOf(visitsDir, v.id) }.getOrNull()
                ?.takeIf { it.isDirectory }
        }

        override fun photo(v: Visit, p: Photo): ByteArray? {
            val dir = dir(v) ?: return null
            // The print rendition of the photograph, not the original.
            val file = PhotoEnhance.printFile(dir, p)?.takeIf {
                // Empty files and files over MAX_FILE are ignored rather than read.
                it.isFile && it.length() in 1..MAX_FILE
            } ?: return null
            return runCatching { file.readBytes() }.getOrNull()
        }
    }

    /**
     * 40 MiB.
     */
    private const val MAX_FILE = 40L * 1024 * 1024

    /** The area the layout may use, in CSS pixels. */
    const val AREA_W = 736
    const val AREA_H = 924
    const val AREA_H_IMAGE_LOGO = 912 // Reserve 12px gap between image and logo
    const val CAPTION_H = 38
    private const val GAP = 16
    private const val LINE_H = 15
    private const val LINE_TOP = 5

    const val CROP = 0.12

    /** Step, in pixels, of the sweep over split lines. */
    private const val STEP = 6.0
    private const val EPSILON = 1e-6

    private val LONG: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)

    /**
     * An ISO date-time or date as a long US date, such as "May 14, 2025";
     * empty if it does not parse.
     */
    internal fun longDate(iso: String): String =
        runCatching { LocalDateTime.parse(iso).format(LONG) }
            .getOrElse { runCatching { LocalDate.parse(iso.take(10)).format(LONG) }.getOrDefault("") }

    /** One photograph placed on the page, in CSS pixels. */
    class Frame(val x: Int, val y: Int, val w: Int, val h: Int)

    /** Height of a photograph's caption: one line each for a non-blank title and date. */
    internal fun captionH(p: Shown): Int {
        val lines = listOf(p.title, p.date).count { it.isNotBlank() }
        /**
         * Two lines give 5 + 2×15 + 3 = 38, which matches CAPTION_H. One line gives 23.
         */
        return if (lines == 0) 0 else LINE_TOP + LINE_H * lines + 3
    }

    /** The room the tallest caption needs. */
    internal fun captionH(photos: List<Shown>): Int = photos.maxOfOrNull { captionH(it) } ?: 0

    /** A room or placement, in fractional pixels. */
    private class Box(val x: Double, val y: Double, val w: Double, val h: Double)

    /**
     * Largest rectangle near the photograph's ratio that fits a room,
     * centred in it; the ratio may stray by the keep factor, the rest is
     * cropped.
     */
    private fun fit(place: Box, ratio: Double): Box {
        val keep = 0.76
        /**
         * The room's ratio is clamped to within the keep factor of the photograph's ratio. For a
         * 736×924 room and a 1.5 photograph, 0.797 is raised to 1.5×0.76 = 1.14, which gives a
         * frame of 736×646. The surplus is cropped by object-fit rather than letterboxed.
         */
        val r = (place.w / place.h).coerceIn(ratio * keep, ratio / keep)
        /**
         * The frame never exceeds the room: it takes the full width unless the height would then
         * overflow.
         */
        val w = minOf(place.w, place.h * r)
        val h = w / r
        return Box(place.x + (place.w - w) / 2, place.y + (place.h - h) / 2, w, h)
    }

    /**
     * The ways to split the area among n photographs, given the split
     * lines t and s and each place's caption room. Only an arrangement
     * that leaves no photograph absurdly small may be measured; one that
     * renders it at icon size loses before it is scored.
     */
    private fun arrangements(n: Int, areaH: Int): List<(Double, Double, DoubleArray) -> List<Box>?> {
        // An arrangement returns null when any place is under 100 px in either direction. The
        // sweep then skips that split entirely.
        fun List<Box>.ok(): List<Box>? = takeIf { all { it.w >= 100 && it.h >= 100 } }

        val w = AREA_W.toDouble()
        val h = areaH.toDouble()
        val g = GAP.toDouble()
        return when (n) {
            // With one photograph the split lines are ignored, so every step of the sweep yields
            // the same frame.
            1 -> listOf({ _, _, c -> listOf(Box(0.0, 0.0, w, h - c[0])) })
            2 -> listOf(
                { t, _, c ->
                    val y = t + c[0] + g
                    // t is the top photograph's height. The second place starts below the first
                    // caption's room and a gap.
                    listOf(Box(0.0, 0.0, w, t), Box(0.0, y, w, h - y - c[1])).ok()
                },
                { _, s, c -> listOf(Box(0.0, 0.0, s, h - c[0]), Box(s + g, 0.0, w - s - g, h - c[1])).ok() },
            )
            3 -> listOf(
                { t, s, c ->
                    val y = t + c[0] + g
                    // One photograph spans the top; the other two share the band below it, split
                    // at s.
                    listOf(Box(0.0, 0.0, w, t), Box(0.0, y, s, h - y - c[1]), Box(s + g, y, w - s - g, h - y - c[2])).ok()
                },
                { t, s, c ->
                    val y = t + c[1] + g
                    // One photograph fills the left column; the right column is split at t, below
                    // the second caption's room.
                    listOf(Box(0.0, 0.0, s, h - c[0]), Box(s + g, 0.0, w - s - g, t), Box(s + g, y, w - s - g, h - y - c[2])).ok()
                },
            )
            else -> emptyList() // one, two or three photographs: nothing else occurs
        }
    }

    /**
     * Sum of the square roots of the frame areas, each penalised by how far
     * the frame strays from the photograph's ratio.
     */
    private fun score(frames: List<Frame>, ratios: List<Double>): Double =
        frames.zip(ratios).sumOf { (f, r) ->
            val a = f.w.toDouble() / f.h
            // Area counts by its square root, so one huge frame cannot outscore a balanced page. A
            // frame whose ratio is 0.8 of the photograph's keeps 1 − 0.6×0.2 = 0.88 of its area
            // before the root.
            sqrt(f.w.toDouble() * f.h * (1 - 0.6 * (1 - minOf(a / r, r / a))))
        }

    private fun permutations(n: Int): List<List<Int>> =
        if (n <= 1) listOf(List(n) { it })
        else permutations(n - 1).flatMap { p -> (n - 1 downTo 0).map { p.take(it) + (n - 1) + p.drop(it) } }

    /**
     * How far a placement order strays from slot order. Each inversion
     * costs a little score, so slot order wins when nothing decisive
     * separates two arrangements.
     */
    private fun inversions(o: List<Int>): Int =
        o.indices.sumOf { i -> (i + 1 until o.size).count { o[i] > o[it] } }

    /** Each arrangement's best frames for photographs of these ratios, all with the same caption room. */
    internal fun layouts(
        ratios: List<Double>,
        areaH: Int = AREA_H,
        captionH: Int = CAPTION_H,
    ): List<List<Frame>> =
        scored(ratios, areaH, List(ratios.size) { captionH }).map { it.second }

    /** The best frames of each arrangement that fits, with their score. */
    private fun scored(ratios: List<Double>, areaH: Int, rooms: List<Int>): List<Pair<Double, List<Frame>>> {
        val n = ratios.size
        return arrangements(n, areaH).mapNotNull { arrange ->
            var best: List<Frame>? = null
            var top = -1.0

            for (order in permutations(n)) {
                // Caption room of each place, in the order the photographs fill them.
                val c = DoubleArray(n) { rooms[order[it]].toDouble() }
                // Sweep both split lines over the area in steps of STEP pixels.
                var t = STEP
                // About 154 × 122 split pairs are tried per permutation on the default area. With
                // 3 photographs that is repeated for 6 permutations and 2 arrangements.
                while (t < areaH) {
                    var s = STEP
                    while (s < AREA_W) {
                        val placed = arrange(t, s, c)
                        if (placed != null) {
                            // Frames are stored by photograph index, not by place, so the result
                            // lines up with the ratios list whatever the permutation.
                            val frames = Array<Frame?>(n) { null }
                            for ((slot, place) in placed.withIndex()) {
                                val f = fit(place, ratios[order[slot]])
                                // The photograph is clipped to the integer
                                // frame; measure what will be seen, not the
                                // room it was fitted to.
                                val x0 = ceil(f.x - EPSILON).toInt()
                                val y0 = ceil(f.y - EPSILON).toInt()
                                frames[order[slot]] = Frame(
                                    x0,
                                    y0,
                                    floor(f.x + f.w + EPSILON).toInt() - x0,
                                    floor(f.y + f.h + EPSILON).toInt() - y0,
                                )
                            }
                            val fs = frames.map { it!! }
                            // Each inversion costs 2% of the score. Placing three photographs in
                            // reverse slot order (3 inversions) therefore needs a raw score 6%
                            // higher to win.
                            val sc = score(fs, ratios) * (1 - 0.02 * inversions(order))
                            // The comparison is strict with a margin, so on a near tie the first
                            // arrangement found is kept. That first arrangement comes from the
                            // earliest permutation and the smallest split lines.
                            if (sc > top + EPSILON) {
                                top = sc
                                best = fs
                            }
                        }
                        s += STEP
                    }
                    t += STEP
                }
            }
            best?.let { top to it }
        }
    }

    /**
     * The frames of the best-scoring arrangement, in whole CSS pixels, one
     * per photograph in order; empty if no arrangement fits.
     */
    internal fun best(photos: List<Shown>, areaH: Int = AREA_H): List<Frame> {
        // The height is clamped to at least 1 so a zero-height decode cannot divide by zero.
        val ratios = photos.map { it.width.toDouble() / maxOf(1, it.height) }
        return scored(ratios, areaH, photos.map { captionH(it) })
            .maxByOrNull { it.first }
            ?.second
            ?: emptyList()
    }

    /**
     * The photo page as HTML: each photograph in its frame with its caption
     * lines beneath; empty if there are no photographs.
     */
    @Suppress("LongParameterList")
    fun body(photos: List<Shown>, line: String = "#e3e6ea", ink: String = "#1f2430", muted: String = "#6b7280", areaH: Int = AREA_H): String {
        if (photos.isEmpty()) return ""
        // A caption is printed under its own photograph, at its frame's width.
        val placed = best(photos, areaH).zip(photos)
        // The container is as tall as the lowest frame plus its own caption, not the shared
        // caption room.
        val height = placed.maxOf { (f, p) -> f.y + f.h + captionH(p) }

        return buildString {
            append("<div data-role=\"photo-page\"><div class=\"k\">Photos</div>")
            append("<div style=\"position:relative;width:${AREA_W}px;height:${height}px\">")
            for ((f, p) in placed) {
                // The wrapper's width equals the frame's, so an overlong caption is cut with an
                // ellipsis at the photograph's edge.
                append("<div style=\"position:absolute;left:${f.x}px;top:${f.y}px;width:${f.w}px\">")
                // The fixed frame: every photograph sits in a slot of this
                // exact size. object-position centred, so a crop is even.
                append(
                    "<img src=\"${p.dataUri}\" alt=\"${OhmeeReport.esc(p.slot.label)}\" " +
                        "style=\"display:block;width:${f.w}px;height:${f.h}px;" +
                        "object-fit:cover;object-position:center;border-radius:6px;" +
                        "border:1.5px solid $line;box-sizing:border-box\">",
                )
                // Blank lines are dropped, which keeps the rendered caption equal to the height
                // captionH reserved.
                val lines = listOf(p.title to ink, p.date to muted).filter { it.first.isNotBlank() }
                for ((i, l) in lines.withIndex()) {
                    val margin = if (i == 0) "margin-top:${LINE_TOP}px;" else ""
                    val colour = l.second
                    val text = OhmeeReport.esc(l.first)
                    append(
                        "<div style=\"$margin" +
                            "font-size:11px;line-height:${LINE_H}px;color:$colour;" +
                            "white-space:nowrap;overflow:hidden;text-overflow:ellipsis\">$text</div>",
                    )
                }
                append("</div>")
            }
            append("</div></div>")
        }
    }
}

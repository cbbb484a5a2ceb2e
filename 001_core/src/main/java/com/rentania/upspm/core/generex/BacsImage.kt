package com.rentania.upspm.core.generex

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Pixel operations on [ArgbImage] buffers: cropping, scaling, line
 * detection, tightening table boxes, stitching screenshots and PNG encoding.
 */
object BacsImage {

    fun crop(img: ArgbImage, r0: PxRect): ArgbImage {
        // The rectangle is clamped to the image first, so a partly outside crop is shrunk rather
        // than rejected.
        val r = r0.clampTo(img.width, img.height)
        if (r.isEmpty) {
            throw IllegalArgumentException("empty crop")
        }
        val out = IntArray(r.width * r.height)
        for (y in 0 until r.height) {
            // Copies one row at a time, since the source rows are not contiguous when the crop is
            // narrower than the image.
            System.arraycopy(img.pixels, (r.top + y) * img.width + r.left, out, y * r.width, r.width)
        }
        return ArgbImage(r.width, r.height, out)
    }

    /** Bilinear resampling by [factor], at least one pixel each way. */
    fun scale(img: ArgbImage, factor: Double): ArgbImage {
        val w = (img.width * factor).roundToInt().coerceAtLeast(1)
        val h = (img.height * factor).roundToInt().coerceAtLeast(1)
        val out = IntArray(w * h)
        for (y in 0 until h) {
            // Maps output pixel centres to source pixel centres. With factor 2, x = 0 gives -0.25,
            // clamped to 0, and x = 1 gives 0.25.
            val sy = ((y + 0.5) / factor - 0.5).coerceIn(0.0, (img.height - 1).toDouble())
            val y0 = floor(sy).toInt()
            // At the last row or column the second sample repeats the first, so edges are not read
            // out of bounds.
            val y1 = minOf(y0 + 1, img.height - 1)
            val fy = sy - y0
            for (x in 0 until w) {
                val sx = ((x + 0.5) / factor - 0.5).coerceIn(0.0, (img.width - 1).toDouble())
                val x0 = floor(sx).toInt()
                val x1 = minOf(x0 + 1, img.width - 1)
                val fx = sx - x0
                val a = img.get(x0, y0)
                val b = img.get(x1, y0)
                val c = img.get(x0, y1)
                val d = img.get(x1, y1)
                // Interpolate each channel (A, R, G, B) separately.
                var p = 0
                for (s in intArrayOf(24, 16, 8, 0)) {
                    // (1 - fx) and fx weight the left and right samples, (1 - fy) and fy the upper
                    // and lower ones. The weights always sum to 1.
                    val v = (((a ushr s) and 0xFF) * (1 - fx) + ((b ushr s) and 0xFF) * fx) * (1 - fy) +
                        (((c ushr s) and 0xFF) * (1 - fx) + ((d ushr s) and 0xFF) * fx) * fy
                    p = p or (v.roundToInt().coerceIn(0, 255) shl s)
                }
                out[y * w + x] = p
            }
        }
        return ArgbImage(w, h, out)
    }

    /** Places the images side by side on white, [gap] pixels apart, top-aligned. */
    fun sideBySide(images: List<ArgbImage>, gap: Int = 16): ArgbImage {
        require(images.isNotEmpty())
        if (images.size == 1) {
            // With one image the same instance is returned, not a copy.
            return images[0]
        }
        val w = images.sumOf { it.width } + gap * (images.size - 1)
        val h = images.maxOf { it.height }
        // Shorter images and the gaps stay white.
        val out = IntArray(w * h) { WHITE }
        var x0 = 0
        for (im in images) {
            for (y in 0 until im.height) {
                System.arraycopy(im.pixels, y * im.width, out, y * w + x0, im.width)
            }
            x0 += im.width + gap
        }
        return ArgbImage(w, h, out)
    }

    /**
     * Integer luma with weights 0.299, 0.587 and 0.114; pure white gives 255 and black 0.
     */
    fun lum(p: Int): Int = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000

    private fun isGreen(p: Int): Boolean {
        val r = (p shr 16) and 0xFF
        val g = (p shr 8) and 0xFF
        val b = p and 0xFF
        // Green must be bright and exceed red and blue by more than 40 each, so grey and yellowish
        // pixels do not count.
        return g > 110 && g > r + 40 && g > b + 40
    }

    /**
     * The first block of rows within [near0] whose longest green run covers at
     * least 40% of its width, or null if there is none.
     */
    fun greenBar(img: ArgbImage, near0: PxRect): PxRect? {
        val near = near0.clampTo(img.width, img.height)
        if (near.isEmpty) {
            return null
        }
        var top = -1
        var bottom = -1
        var left = Int.MAX_VALUE
        var right = -1
        for (y in near.top until near.bottom) {
            // Longest horizontal run of green pixels in this row.
            var best = 0
            var bestL = 0
            var runLen = 0
            for (x in near.left until near.right) {
                if (isGreen(img.get(x, y))) {
                    runLen++
                    if (runLen > best) {
                        best = runLen
                        bestL = x - runLen + 1
                    }
                } else {
                    runLen = 0
                }
            }
            // For a 200-pixel-wide window a row needs a green run of 80 or more.
            val wide = best >= near.width * 0.4
            if (wide) {
                if (top < 0) {
                    top = y
                }
                bottom = y + 1
                left = minOf(left, bestL)
                // right is exclusive: bestL + best is one past the run's last pixel.
                right = maxOf(right, bestL + best)
            } else if (top >= 0) {
                // Only the first block of wide rows is returned; scanning stops at the first
                // narrow row after it.
                break
            }
        }
        return if (top < 0) null else PxRect(left, top, right, bottom)
    }

    /**
     * Rows that are a thin line across at least [minFraction] of the width: a
     * pixel counts when its luminance differs by 4 or more, in the same
     * direction, from the pixels two rows above and two rows below. Runs of
     * adjacent rows are collapsed to their first row.
     */
    fun horizontalLines(img: ArgbImage, r0: PxRect, minFraction: Double = 0.8): List<Int> {
        val r = r0.clampTo(img.width, img.height)
        val hits = ArrayList<Int>()
        val min = minOf(r.bottom, img.height - 2)
        // y runs from 2 to height - 3, so the samples two rows above and below stay inside the
        // image.
        for (y in maxOf(r.top, 2) until min) {
            var n = 0
            for (x in r.left until r.right) {
                val l = lum(img.get(x, y))
                val up = l - lum(img.get(x, y - 2))
                val dn = l - lum(img.get(x, y + 2))
                if ((up <= -4 && dn <= -4) || (up >= 4 && dn >= 4)) {
                    n++
                }
            }
            if (r.width > 0 && n >= r.width * minFraction) {
                hits.add(y)
            }
        }
        return collapse(hits)
    }

    /** The same test for vertical lines. (See [horizontalLines].) */
    fun verticalLines(img: ArgbImage, r0: PxRect, minFraction: Double = 0.8): List<Int> {
        val r = r0.clampTo(img.width, img.height)
        val hits = ArrayList<Int>()
        val min = minOf(r.right, img.width - 2)
        // x runs from 2 to width - 3 for the same reason.
        for (x in maxOf(r.left, 2) until min) {
            var n = 0
            for (y in r.top until r.bottom) {
                val l = lum(img.get(x, y))
                val lt = l - lum(img.get(x - 2, y))
                val rt = l - lum(img.get(x + 2, y))
                if ((lt <= -4 && rt <= -4) || (lt >= 4 && rt >= 4)) {
                    n++
                }
            }
            if (r.height > 0 && n >= r.height * minFraction) {
                hits.add(x)
            }
        }
        return collapse(hits)
    }

    /**
     * Keeps the first of each run of consecutive values: [5, 6, 7, 10] becomes [5, 10].
     */
    private fun collapse(v: List<Int>): List<Int> = v.filterIndexed { i, y -> i == 0 || v[i - 1] != y - 1 }

    /**
     * Tightens a rough grid box: left, right and top come from the green bar
     * near its top edge if one is found, the bottom from the last horizontal
     * line near its bottom edge.
     */
    fun tightenGrid(img: ArgbImage, rough: PxRect, rowPitch: Int): PxRect {
        val pitch = rowPitch.coerceAtLeast(6)
        // The search window widens the box by an eighth of its width on each side and runs from
        // one pitch above the top to three pitches below it.
        val bar = greenBar(img, PxRect(rough.left - rough.width / 8, rough.top - pitch, rough.right + rough.width / 8, rough.top + 3 * pitch))
        val left = bar?.left ?: rough.left
        val right = bar?.right ?: rough.right
        val top = bar?.top ?: rough.top
        // The window is inset 2 pixels from the sides so the vertical borders do not count toward
        // a horizontal line.
        val window = PxRect(left + 2, rough.bottom - pitch, right - 2, minOf(rough.bottom + pitch, img.height))
        // The line row is inclusive, so +1 makes the bottom exclusive.
        val bottom = horizontalLines(img, window, 0.85).lastOrNull()?.plus(1) ?: rough.bottom
        // One pixel of margin on each side.
        return PxRect(left - 1, top - 1, right + 1, bottom + 1).clampTo(img.width, img.height)
    }

    /**
     * Fits a rough table box to the lines and colour steps around it: the top
     * and bottom snap to nearby boundaries and grow outwards while the rows
     * gained still look like table, then the sides snap to the nearest
     * vertical edge.
     */
    fun tightenTable(img: ArgbImage, rough: PxRect, pitch: Int): PxRect {
        val p = pitch.coerceAtLeast(4)
        val inner = PxRect(rough.left + rough.width / 10, 0, rough.right - rough.width / 10, 0)
        val lines = boundaries(img, PxRect(inner.left, rough.top - 4 * p, inner.right, rough.bottom + 4 * p), true)
        // Candidates within half a pitch of the rough edge; the outermost one wins.
        var top = lines.filter { kotlin.math.abs(it - rough.top) <= p / 2 }.minOrNull() ?: rough.top
        while (true) {
            val up = lines.filter { it < top }.maxOrNull() ?: break
            // Growth stops at the first band above that no longer looks like table.
            if (!rowsHoldTable(p, img, rough, inner, up, top)) break
            top = up
        }
        var bottom = lines.filter { kotlin.math.abs(it - rough.bottom) <= p / 2 }.maxOrNull() ?: rough.bottom
        while (true) {
            val dn = lines.filter { it > bottom }.minOrNull() ?: break
            // bottom + 1 starts the band just below the current bottom line.
            if (!rowsHoldTable(p, img, rough, inner, bottom + 1, dn)) break
            bottom = dn
        }
        // Side edges are measured over the middle eight tenths of the height.
        val mid = PxRect(rough.left, top + (bottom - top) / 10, rough.right, bottom - (bottom - top) / 10)
        val left = sideEdge(p, mid, img, rough.left) ?: rough.left
        // +1 turns the edge column into an exclusive right bound.
        val right = sideEdge(p, mid, img, rough.right)?.plus(1) ?: rough.right
        // bottom is a row index, so +1 makes it exclusive and the other +1 adds the one-pixel
        // margin.
        return PxRect(left - 1, top - 1, right + 1, bottom + 2).clampTo(img.width, img.height)
    }

    /**
     * Sorted rows (or columns) that are either a thin line or a luminance step
     * of 10 or more from the previous row (column) across 70% of the region.
     */
    internal fun boundaries(img: ArgbImage, r0: PxRect, rowsOf: Boolean): List<Int> {
        val r = r0.clampTo(img.width, img.height)
        if (r.isEmpty) return emptyList()
        val lines = if (rowsOf) horizontalLines(img, r, 0.7) else verticalLines(img, r, 0.7)
        val steps = ArrayList<Int>()
        if (rowsOf) {
            // Starts at row 1 because each row is compared with the one above.
            for (y in maxOf(r.top, 1) until r.bottom) {
                var n = 0
                for (x in r.left until r.right) {
                    if (kotlin.math.abs(lum(img.get(x, y)) - lum(img.get(x, y - 1))) >= 10) n++
                }
                if (n >= r.width * 0.7) steps.add(y)
            }
        } else {
            for (x in maxOf(r.left, 1) until r.right) {
                var n = 0
                for (y in r.top until r.bottom) {
                    if (kotlin.math.abs(lum(img.get(x, y)) - lum(img.get(x - 1, y))) >= 10) n++
                }
                if (n >= r.height * 0.7) steps.add(x)
            }
        }
        // A row can be found both as a line and as a step; distinct keeps it once.
        return (lines + steps).distinct().sorted()
    }

    /**
     * True when the median luminance across [inner] in the middle row of
     * y0..y1 differs by 40 or more from the page just left of the table.
     */
    private fun isTableFilled(img: ArgbImage, rough: PxRect, inner: PxRect, y0: Int, y1: Int): Boolean {
        val y = ((y0 + y1) / 2).coerceIn(0, img.height - 1)
        // The page sample is taken 4 pixels left of the rough box, clamped to the image.
        val page = lum(img.get((rough.left - 4).coerceIn(0, img.width - 1), y))
        val xs = (inner.left until inner.right step 3)
            .map { lum(img.get(it.coerceIn(0, img.width - 1), y)) }.sorted()
        // For an even count this takes the upper middle value.
        return xs.isNotEmpty() && kotlin.math.abs(xs[xs.size / 2] - page) >= 40
    }

    /**
     * Whether rows y0..y1 still belong to the table: a band of at most two
     * rows always does; one of at most two pitches does if it has at least two
     * vertical lines or is filled.
     */
    private fun rowsHoldTable(p: Int, img: ArgbImage, rough: PxRect, inner: PxRect, y0: Int, y1: Int): Boolean =
        y1 > y0 && (y1 - y0 <= 2 ||
            (y1 - y0 <= 2 * p &&
                (verticalLines(img, PxRect(rough.left, y0, rough.right, y1), 0.9).size >= 2 ||
                    isTableFilled(img, rough, inner, y0, y1))))

    /** The value in [v] closest to [at], if it lies within [p] of it. */
    private fun nearest(p: Int, v: List<Int>, at: Int): Int? =
        v.filter { kotlin.math.abs(it - at) <= p }.minByOrNull { kotlin.math.abs(it - at) }

    /** The table's side edge near [at]: a vertical line first, a colour step otherwise. */
    private fun sideEdge(p: Int, mid: PxRect, img: ArgbImage, at: Int): Int? {
        val r = PxRect(at - p, mid.top, at + p, mid.bottom)
        // Vertical lines are preferred; colour steps are tried only when no line lies within p.
        return nearest(p, verticalLines(img, r, 0.7), at)
            ?: nearest(p, boundaries(img, r, false), at)
    }

    /**
     * Stitches the pieces of one table, taken from several screenshots, into a
     * single image. Pieces are ordered by their first complete row; each new
     * piece is aligned to the previous one over the rows both show whole, and
     * joined at the horizontal line nearest the middle shared row. Joins that
     * do not match within [SAME_PIXELS], joins without shared rows, and
     * covered parts of the table are reported as problems.
     */
    fun stitch(pieces0: List<Piece>): Stitched {
        require(pieces0.isNotEmpty())
        val problems = ArrayList<String>()
        // Pieces with no complete row sort last.
        val pieces = pieces0.sortedBy { it.complete.minOrNull() ?: Int.MAX_VALUE }
        val width = pieces[0].grid.width
        class Band(val p: Piece, val left: Int, val y0: Int, val y1: Int)

        val bands = ArrayList<Band>()
        val seams = ArrayList<Seam>()
        var cur = pieces[0]
        var curLeft = cur.grid.left
        var startY = cur.grid.top
        var shownTo = cur.complete.maxOrNull() ?: 0
        for (next in pieces.drop(1)) {
            val nextMax = next.complete.maxOrNull() ?: 0
            // A piece whose last whole row is already covered is dropped entirely, along with any
            // covered areas it has.
            if (nextMax <= shownTo) {
                continue  // adds no row beyond what is already joined
            }
            val common = cur.complete.intersect(next.complete)
                .filter { isClean(cur, it) && isClean(next, it) && (cur.rows[it]?.first ?: -1) >= startY }
                .sorted()
            if (common.isEmpty()) {
                problems.add("Screenshots ${cur.shot + 1} and ${next.shot + 1} share no whole row, so they are joined without a check; take them with a few rows of overlap.")
                bands.add(Band(cur, curLeft, startY, cur.grid.bottom))
                cur = next
                curLeft = next.grid.left
                startY = next.grid.top
                shownTo = nextMax
                continue
            }
            // Row pitch: the median height of the shared rows.
            val heights = common.mapNotNull { cur.rows[it]?.let { r -> r.last - r.first + 1 } }.sorted()
            // For an even count this takes the upper middle value; the floor of 4 keeps the seam
            // search window from collapsing.
            val pitch = heights[heights.size / 2].coerceAtLeast(4)
            // d0: the median offset between the shared rows' centres.
            val centers = common.map { center(cur.rows.getValue(it)) - center(next.rows.getValue(it)) }.sorted()
            val d0 = centers[centers.size / 2].roundToInt()
            val bandTop = cur.rows.getValue(common.first()).first
            val bandBottom = cur.rows.getValue(common.last()).last + 1
            val region = PxRect(curLeft + 2, bandTop, curLeft + width - 2, bandBottom)
            val (dy, dx, diff) = align(cur.image, next.image, region, d0, maxOf(6, pitch / 2), 3)
            val verified = diff <= SAME_PIXELS
            if (!verified) {
                problems.add(
                    "Rows ${common.first()} to ${common.last()} do not match pixel for pixel " +
                        "between screenshots ${cur.shot + 1} and ${next.shot + 1} " +
                        "(difference ${"%.0f".format(Locale.US, diff)}); check the joined table."
                )
            }
            // The seam, in cur's frame: the horizontal line nearest the top
            // of the middle shared row, or that top itself.
            val m = common[common.size / 2]
            val guess = cur.rows.getValue(m).first
            val lines = horizontalLines(
                cur.image,
                PxRect(curLeft + 2, guess - pitch / 3, curLeft + width - 2, guess + pitch / 3 + 1),
                0.7,
            )
            val seamY = lines.minByOrNull { kotlin.math.abs(it - guess) } ?: guess
            bands.add(Band(cur, curLeft, startY, seamY))
            seams.add(Seam(cur.shot, next.shot, m, dy, dx, diff, verified))
            // dy converts the seam from cur's frame into next's, so the next band starts at the
            // same table row in the next screenshot.
            startY = seamY - dy
            // The left edge follows the horizontal shift, keeping columns aligned across bands.
            curLeft -= dx
            cur = next
            shownTo = nextMax
        }
        bands.add(Band(cur, curLeft, startY, cur.grid.bottom))
        for (b in bands) {
            val covers = b.p.covered.any { it.intersects(PxRect(b.left, b.y0, b.left + width, b.y1)) }
            if (covers) {
                problems.add("Something covers the values table in screenshot ${b.p.shot + 1} (the phone's screenshot toolbar?); take it again once it is gone.")
            }
        }
        // Bands of zero or negative height add nothing; the output is at least one row high.
        val h = bands.sumOf { (it.y1 - it.y0).coerceAtLeast(0) }
        val out = IntArray(width * h.coerceAtLeast(1)) { WHITE }
        var oy = 0
        for (b in bands) {
            for (y in b.y0 until b.y1) {
                // Rows and columns outside the source image stay white rather than failing.
                if (y in 0 until b.p.image.height) {
                    for (x in 0 until width) {
                        val sx = b.left + x
                        if (sx in 0 until b.p.image.width) {
                            out[oy * width + x] = b.p.image.get(sx, y)
                        }
                    }
                }
                oy++
            }
        }
        return Stitched(ArgbImage(width, h.coerceAtLeast(1), out), seams, problems)
    }

    private fun center(r: IntRange): Double = (r.first + r.last) / 2.0

    /** Best integer offset of [b] relative to [a] over symmetric search bands, by mean |rgb difference|. */
    internal fun align(a: ArgbImage, b: ArgbImage, region: PxRect, dy0: Int, dySpan: Int, dxSpan: Int): Triple<Int, Int, Double> {
        // The span is searched around dy0 but only around dx = 0; with no valid shift the result
        // keeps Double.MAX_VALUE as its difference.
        var best = Triple(dy0, 0, Double.MAX_VALUE)
        // Large regions are sampled on every second pixel in both directions.
        val stride = if (region.width * region.height > 200_000) 2 else 1
        for (dy in (dy0 - dySpan)..(dy0 + dySpan)) {
            for (dx in -dxSpan..dxSpan) {
                var sum = 0L
                var n = 0
                for (y in region.top until region.bottom step stride) {
                    val by = y - dy
                    if (y !in 0 until a.height || by !in 0 until b.height) continue
                    for (x in region.left until region.right step stride) {
                        val bx = x - dx
                        if (x !in 0 until a.width || bx !in 0 until b.width) continue
                        val p = a.get(x, y)
                        val q = b.get(bx, by)
                        sum += (kotlin.math.abs(((p shr 16) and 0xFF) - ((q shr 16) and 0xFF)) +
                            kotlin.math.abs(((p shr 8) and 0xFF) - ((q shr 8) and 0xFF)) +
                            kotlin.math.abs((p and 0xFF) - (q and 0xFF))).toLong()
                        n += 3
                    }
                }
                // Skip shifts where under a third of the sampled pixels overlap.
                if (n <= region.width * region.height / (stride * stride)) continue
                val d = sum.toDouble() / n
                if (d < best.third) best = Triple(dy, dx, d)
            }
        }
        return best
    }

    /** Encodes [img] as an 8-bit RGBA PNG using java.util.zip. */
    fun png(img: ArgbImage): ByteArray {
        val raw = ByteArray((img.width * 4 + 1) * img.height)
        var i = 0
        for (y in 0 until img.height) {
            // Each scanline starts with a filter-type byte, so a row takes width * 4 + 1 bytes; a
            // 3-pixel-wide image uses 13 bytes per row.
            raw[i++] = 0 // filter: none
            for (x in 0 until img.width) {
                val p = img.get(x, y)
                // ARGB is written out as R, G, B, then A, the byte order PNG colour type 6
                // expects.
                raw[i++] = (p shr 16).toByte()
                raw[i++] = (p shr 8).toByte()
                raw[i++] = p.toByte()
                raw[i++] = (p ushr 24).toByte()
            }
        }
        val deflater = Deflater(6)
        deflater.setInput(raw)
        deflater.finish()
        val z = ByteArrayOutputStream()
        val buf = ByteArray(65536)
        while (!deflater.finished()) {
            val n = deflater.deflate(buf)
            z.write(buf, 0, n)
        }
        // end() frees the Deflater's native memory; it cannot be reused afterwards.
        deflater.end()

        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        // The trailing bytes are bit depth 8, colour type 6 (RGBA), then compression, filter and
        // interlace methods, all 0.
        pngChunk(out, "IHDR", int32(img.width) + int32(img.height) + byteArrayOf(8, 6, 0, 0, 0))
        pngChunk(out, "IDAT", z.toByteArray())
        pngChunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** Width/height of a PNG without decoding it. */
    fun pngSize(bytes: ByteArray): Pair<Int, Int>? {
        if (bytes.size < 24 || bytes[1] != 'P'.code.toByte() || bytes[2] != 'N'.code.toByte()) {
            return null
        }
        // Width and height sit at offsets 16 and 20: the 8-byte signature, then the IHDR length
        // (4) and type (4), are skipped.
        return Pair(at(bytes, 16), at(bytes, 20))
    }

    private fun pngChunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        out.write(int32(data.size))
        val t = type.toByteArray(Charsets.US_ASCII)
        out.write(t)
        out.write(data)
        val crc = CRC32()
        crc.update(t)
        crc.update(data)
        // The CRC covers the chunk type and data but not the length field, as PNG requires.
        out.write(int32(crc.value.toInt()))
    }

    private fun int32(v: Int): ByteArray = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    private fun at(bytes: ByteArray, i: Int): Int =
        ((bytes[i].toInt() and 0xFF) shl 24) or ((bytes[i + 1].toInt() and 0xFF) shl 16) or
            ((bytes[i + 2].toInt() and 0xFF) shl 8) or (bytes[i + 3].toInt() and 0xFF)

    private fun isClean(p: Piece, n: Int): Boolean {
        val r = p.rows[n] ?: return false
        // The row's span is tested across the full grid width, so any overlap with a covered area
        // disqualifies it.
        return p.covered.none { it.intersects(PxRect(p.grid.left, r.first, p.grid.right, r.last + 1)) }
    }

    /** Largest mean per-channel difference at which a join counts as verified. */
    const val SAME_PIXELS = 14.0

    /**
     * -1 is 0xFFFFFFFF, opaque white in ARGB.
     */
    private const val WHITE = -0x1

    data class Seam(
        val fromShot: Int,
        val toShot: Int,
        val atRow: Int,
        val dy: Int,
        val dx: Int,
        val meanDiff: Double,
        val verified: Boolean,
    )

    /**
     * One screenshot's part of a table: [grid] is the table box, [rows] the
     * pixel bands of the numbered rows, [complete] the rows shown whole, and
     * [covered] the areas hidden by something on top.
     */
    class Piece(
        val shot: Int,
        val image: ArgbImage,
        val grid: PxRect,
        val rows: Map<Int, IntRange>,
        val complete: Set<Int>,
        val covered: List<PxRect> = emptyList(),
    )

    class Stitched(
        val image: ArgbImage,
        val seams: List<Seam>,
        val problems: List<String>,
    )
}

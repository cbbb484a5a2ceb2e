package com.rentania.upspm.core.visit

import com.rentania.upspm.core.report.ExifOrientation
import java.io.File
import java.io.FileInputStream
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Visit photos marked print-ready get an auto-enhanced copy for the report.
 * The raw capture is never modified: the enhanced copy lives at an adjacent
 * `<name>-enhanced.jpg`, and the report picks the enhanced copy when it
 * exists.
 *
 * The pipeline is classic camera/scanner corrections, not generative
 * rebuilding - every step is an established image-processing technique and
 * the last step keeps pixels inside the safety box:
 *
 *   1. white balance  - gray-world, chroma-guarded  (color cast off whites)
 *   2. luma levels    - robust 0.5%/99.9% end cut + mid-tone gamma, chroma
 *                       preserved (brightness change without hue shift)
 *   3. denoise        - noise estimated from the signal (MAD of the
 *                       low-pass residual), then a residual-capped blur so
 *                       small residuals are smoothed and larger ones kept
 *   4. micro-contrast - CLAHE at strength scaled by the image's own spread
 *                       (flat photos get more, high-spread photos less)
 *   5. unsharp        - wide-radius residual, threshold-gated
 *   6. clip-safe color- chroma scale-back near the RGB cube
 */
object PhotoEnhance {

    /** Photo kinds that get an enhanced copy. */
    val KINDS = setOf(
        PhotoKind.NAMEPLATE, PhotoKind.BATTERY_CABINET,
        PhotoKind.ISSUE, PhotoKind.OTHER, PhotoKind.UPS_UNIT
    )

    const val MAX_SIDE = 1600

    /** Whether a photo still needs an enhanced copy. */
    fun wanted(p: Photo): Boolean =
        p.kind in KINDS && p.printed && p.enhancedFile == null &&
            p.file.startsWith("photos/") && FileStore.validPhotoFile(p.file)

    /** Sibling path for the enhanced copy: photos/x.cap -> photos/x-enhanced.jpg. */
    fun enhancedPath(p: Photo): String =
        "photos/" + p.file.removePrefix("photos/").substringBeforeLast('.') + "-enhanced.jpg"

    /** A path is an enhanced copy shape only under photos/. */
    fun isEnhancedPath(path: String?): Boolean =
        path != null && path.startsWith("photos/") && path.endsWith("-enhanced.jpg") &&
            FileStore.validPhotoFile(path)

    /**
     * The file that goes into the report: the AI copy when it is shown, then
     * the enhanced copy unless the original was chosen, then the original
     * itself. Copies that are missing or empty are skipped.
     */
    fun printFile(dir: File, p: Photo): File? {
        fun here(path: String?): File? =
            path?.let { FileStore.photoFile(dir, it) }?.takeIf { it.isFile && it.length() > 0 }

        if (p.showsAi) here(p.aiFile)?.let { return it }
        if (p.enhancedFile != null && p.useOriginal != true && p.kind in KINDS) {
            here(p.enhancedFile)?.let { return it }
        }
        return FileStore.photoFile(dir, p.file)
    }

    /**
     * The enhanced and AI copies that need the source's EXIF turn baked in.
     * That is the case when the source is HEIF with a sideways EXIF
     * orientation and a non-square pixel size, and a copy has the same
     * landscape/portrait shape as the source's unturned pixels. The original
     * is only read here (its opening bytes sniffed and its pixel size read).
     * Each returned pair is (file to bake, EXIF orientation 1-8 to bake).
     * Empty when nothing needs it. `size` reads a file's pixel size and is
     * injected so the logic is testable without an Android bitmap.
     */
    fun unturnedCopies(
        dir: File,
        p: Photo,
        size: (File) -> Pair<Int, Int>?
    ): List<Pair<File, Int>> {
        val copies = listOfNotNull(p.enhancedFile, p.aiFile)
            .mapNotNull { FileStore.photoFile(dir, it) }
            .filter { it.isFile && it.length() > 0 }
        val src = FileStore.photoFile(dir, p.file)?.takeIf { it.isFile }
            ?: return emptyList()
        if (copies.isEmpty()) return emptyList()

        val head = ByteArray(12)
        // Only the opening 12 bytes are read first, so non-HEIF sources return without reading the
        // whole file.
        FileInputStream(src).use { it.read(head) }
        if (!ExifOrientation.heif(head)) return emptyList()
        val bytes = src.readBytes()
        val o = ExifOrientation.of(bytes)
        val (hw, hh) = ExifOrientation.heifSize(bytes) ?: return emptyList()
        // Orientations that are not sideways, and square sources, need no bake.
        if (!ExifOrientation.sideways(o) || hw == hh) return emptyList()

        return copies.mapNotNull { f ->
            val (cw, ch) = size(f) ?: return@mapNotNull null
            // A copy with the same shape as the unturned HEIF pixels was written unturned. For
            // example, with a 4032x3024 source, a 1600x1200 copy is baked and a 1200x1600 copy is
            // skipped. Square copies are skipped.
            if (cw != ch && (cw > ch) == (hw > hh)) f to o else null
        }
    }

    // ---------------------------------------------------------------------
    // Entry points
    // ---------------------------------------------------------------------

    class Report(
        /** Per-channel gains applied in the white-balance step. */
        val gains: FloatArray,
        /** Luma stretch window low end (0-1). */
        val levelsLow: Float,
        /** Luma stretch window high end (0-1). */
        val levelsHigh: Float,
        /** Mid-tone gamma applied after the stretch (1 = none). */
        val gamma: Float,
        /** CLAHE blend strength applied, 0 = off. */
        val localAmount: Float,
    )

    /** Enhance an ARGB int array in place-free fashion; returns new pixels. */
    fun enhance(argb: IntArray, w: Int, h: Int): IntArray = enhanceWithReport(argb, w, h).first

    /** Same, plus a [Report] of the adjustments made. */
    fun enhanceWithReport(argb: IntArray, w: Int, h: Int): Pair<IntArray, Report> {
        val n = w * h
        require(n > 0 && argb.size >= n) { "no pixels" }

        // 1. gray-world white balance on near-neutral pixels only.
        val gains = whiteBalance(argb, n)

        // Luma + chroma; tone work goes through luma, chroma is carried
        // along and reattached at the end.
        val y = FloatArray(n); val cb = FloatArray(n); val cr = FloatArray(n)
        for (i in 0 until n) {
            val c = argb[i]
            // Gains can push a channel above 1. It is not clamped here; to8 clamps at the end.
            val r = ((c shr 16) and 0xFF) / 255f * gains[0]
            val g = ((c shr 8) and 0xFF) / 255f * gains[1]
            val b = (c and 0xFF) / 255f * gains[2]
            val yy = 0.299f * r + 0.587f * g + 0.114f * b
            y[i] = yy; cb[i] = b - yy; cr[i] = r - yy
        }

        // 2. robust end-cut window + mid-tone gamma (exposure only).
        val y0 = y.copyOf() // pre-levels luma, for chroma-gain clamping near extremes
        val hist = histogram(y, n)
        // For example, a 0.5% percentile of 0.12 gives lo 0.04. Anything under 0.08 gives 0, and
        // the black point never cuts more than 0.1.
        val lo = (percentile(hist, n, 0.005f) - 0.08f).coerceIn(0f, 0.1f)
        // The span is at least 0.55, so the stretch never exceeds about 1.8x. For example, a dark
        // frame with p99.9 at 0.4 and lo 0 still gets hiC 0.62, not 0.48.
        val hiC = maxOf(minOf(1f, percentile(hist, n, 0.999f) + 0.08f), lo + 0.55f, 0.62f)
        val span = hiC - lo
        var sumY = 0.0
        for (i in 0 until n) {
            val v = ((y[i] - lo) / span).coerceIn(0f, 1f)
            y[i] = v; sumY += v
        }
        // Mid-tone target: lift dark frames toward 0.36-0.44, pull bright
        // frames down to 0.62.
        val mean = (sumY / n).toFloat()
        // For example, mean 0.18 targets 0.40 and mean 0 targets 0.44. The gamma for 0.18, ln 0.40
        // / ln 0.18 ≈ 0.53, is then clamped to 0.6.
        val target = when {
            mean < 0.36f -> 0.36f + (0.44f - 0.36f) * ((0.36f - mean) / 0.36f) // cap ~0.44
            mean > 0.62f -> 0.62f
            else -> mean
        }
        // Guard ln() edge cases before dividing.
        val gamma = if (mean in 0.01f..0.99f && target != mean)
            (ln(target.toDouble()) / ln(mean.toDouble())).toFloat().coerceIn(0.6f, 1.25f) else 1f
        if (gamma != 1f) {
            // y is already 0-1, so the index runs 0-1024 and the 1025th entry holds exactly 1.0.
            val lut = FloatArray(1025) { (it / 1024f).pow(gamma) }
            for (i in 0 until n) y[i] = lut[(y[i] * 1024f).toInt().coerceIn(0, 1024)]
        }

        // 3. denoise: 3x3 residual, noise read off its MAD, then a residual-
        // capped blur. residual < t averages (flat areas are where noise
        // lives); residual >= t keeps the original pixel (edges untouched).
        val tmp = FloatArray(n); val blur = FloatArray(n)
        boxBlur(y, blur, tmp, w, h, 1)
        val sigma = noiseSigma(y, blur, n)
        // For example, sigma 0.01 gives t 0.03. Sigma comes from the radius-1 blur even when the
        // wider blur below replaces it.
        val t = (3f * sigma).coerceIn(0.010f, 0.090f)
        // For strongly noisy originals, use a wider blur so multi-pixel
        // grain is smoothed too.
        if (sigma > 0.020f) boxBlur(y, blur, tmp, w, h, 2)
        for (i in 0 until n) {
            val rr = blur[i] - y[i]
            val mag = abs(rr)
            // The pull toward the blur fades from 80% at zero residual to none at t. For example,
            // a residual of t/2 moves the pixel 40%.
            if (mag < t) y[i] += 0.8f * rr * (1f - mag / t)
        }

        // Chroma: a light blur tames color grain without touching luma
        // structure.
        boxBlur(cb, cb, tmp, w, h, 2)
        boxBlur(cr, cr, tmp, w, h, 2)

        // 4. CLAHE contrast at an adaptive strength: flat photos get more.
        val sd = stdDev(y, n)
        // An sd of 0.12 or less gives 0.40, sd 0.18 gives about 0.23, and sd of about 0.25 or more
        // hits the 0.06 floor.
        val localAmount = (0.40f - (sd - 0.12f) / 0.12f * 0.34f).coerceIn(0.06f, 0.40f)
        localContrast(y, w, h, localAmount)

        // 5. threshold-gated unsharp. Blur the luma twice (wide, separable)
        // and sharpen by the capped residual.
        boxBlur(y, blur, tmp, w, h, 2)
        boxBlur(blur, blur, tmp, w, h, 2)
        val thr = maxOf(0.012f, 2.5f * sigma)
        for (i in 0 until n) {
            val rr = y[i] - blur[i]
            // Each boosted pixel moves by at most 0.55 × 0.07 ≈ 0.039.
            if (abs(rr) > thr) y[i] += 0.55f * rr.coerceIn(-0.07f, 0.07f)
        }

        // 6. pack back to ARGB with chroma gain clamped near luma extremes.
        val out = IntArray(n)
        for (i in 0 until n) {
            val ys = shoulder(y[i].coerceIn(0f, 1f), y0[i])
            val cbs: Float
            val crs: Float
            // Chroma follows the luma boost (capped), then is scaled back so
            // no channel clips.
            val k = if (y0[i] > 0.02f) (ys / y0[i]).coerceIn(0.6f, 2.2f) else 1f
            cbs = cb[i] * k; crs = cr[i] * k
            var rf = ys + crs
            var bf = ys + cbs
            var gf = (ys - 0.299f * rf - 0.114f * bf) / 0.587f
            val mx = maxOf(rf, gf, bf); val mn = minOf(rf, gf, bf)
            // Every channel moves linearly with the chroma scale while luma stays ys, so this
            // factor puts the largest channel exactly at 1 or the smallest exactly at 0. The 1e-6
            // guards avoid near-zero denominators.
            val scale = minOf(
                if (mx > 1f && mx - ys > 1e-6f) (1f - ys) / (mx - ys) else 1f,
                if (mn < 0f && ys - mn > 1e-6f) ys / (ys - mn) else 1f,
            )
            if (scale < 1f) {
                // Scale chroma back and recompute the channels.
                rf = ys + crs * scale; bf = ys + cbs * scale
                gf = (ys - 0.299f * rf - 0.114f * bf) / 0.587f
            }
            // Alpha is carried over from the input.
            out[i] = (argb[i] and -0x1000000) or
                (to8(rf) shl 16) or (to8(gf) shl 8) or to8(bf)
        }
        return out to Report(gains, lo, hiC, gamma, localAmount)
    }

    // ---------------------------------------------------------------------
    // Steps
    // ---------------------------------------------------------------------

    /** Above 0.9, brightened highlights roll off instead of clipping. */
    private fun shoulder(v: Float, was: Float): Float {
        // Only values above both 0.9 and their pre-levels value are rolled off. For example, 1.0
        // becomes about 0.976, and the result is never below was.
        if (v <= 0.9f || v <= was) return v
        val s = 0.9f + 0.10f * tanh(((v - 0.9f) / 0.10f).toDouble())
            .toFloat()
        return maxOf(s, was)
    }

    private fun to8(v: Float): Int = (v * 255f + 0.5f).toInt().coerceIn(0, 255)

    private fun whiteBalance(argb: IntArray, n: Int): FloatArray {
        val bins = 64
        val hist = IntArray(bins)
        var picked = 0
        for (i in 0 until n) {
            val c = argb[i]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
            // Pixels with a max channel under 20 or over 249 are skipped as too dark or near
            // clipping. Saturation maps to bins 0-63.
            if (mx in 20..249) { hist[(mx - mn) * (bins - 1) / mx]++; picked++ }
        }
        // picked == 0 covers images under 50 pixels, where n / 50 is 0.
        if (picked < n / 50 || picked == 0) return floatArrayOf(1f, 1f, 1f)
        // 20th percentile of saturation = the near-neutral pixels.
        var acc = 0; var cut = bins - 1
        // cut is the first saturation bin whose cumulative count reaches 20% of the usable pixels.
        for (s in 0 until bins) { acc += hist[s]; if (acc * 5 >= picked) { cut = s; break } }
        var mr = 0.0; var mg = 0.0; var mb = 0.0; var m = 0
        for (i in 0 until n) {
            val c = argb[i]
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
            // Every pixel whose saturation bin is at or below the cut is taken, so m is at least a
            // fifth of picked and never zero.
            if (mx in 20..249 && (mx - mn) * (bins - 1) / mx <= cut) {
                mr += r; mg += g; mb += b; m++
            }
        }
        mr /= m; mg /= m; mb /= m
        val gray = (mr + mg + mb) / 3.0
        val raw = doubleArrayOf(gray / mr, gray / mg, gray / mb)
        val cast = raw.maxOf { abs(it - 1.0) }
        if (cast < 0.04) return floatArrayOf(1f, 1f, 1f) // already neutral
        // Apply at most 80% of the computed full gray-world ratio, with gains
        // clamped to tint-safe bounds.
        val k = 0.8 * ((cast - 0.04) / 0.10).coerceIn(0.0, 1.0)
        // Strength ramps from 0 at a 4% cast to 0.8 at 14% and above. For example, cast 0.09 gives
        // k 0.4. Each gain stays within 0.80-1.30.
        val gains = DoubleArray(3) { (1.0 + (raw[it] - 1.0) * k).coerceIn(0.80, 1.30) }
        // Keep overall brightness: rescale so luma is unchanged.
        val yIn = 0.299 * mr + 0.587 * mg + 0.114 * mb
        val yOut = 0.299 * mr * gains[0] + 0.587 * mg * gains[1] + 0.114 * mb * gains[2]
        // Rescales so the mean color's luma is the same before and after the gains.
        val norm = if (yOut > 0) yIn / yOut else 1.0
        return FloatArray(3) { (gains[it] * norm).toFloat() }
    }

    private fun noiseSigma(y: FloatArray, blur: FloatArray, n: Int): Float {
        val bins = 1000
        val max = 0.25f
        val hist = IntArray(bins)
        for (i in 0 until n) {
            hist[(abs(y[i] - blur[i]) / max * bins).toInt().coerceIn(0, bins - 1)]++
        }
        var acc = 0; var med = 0
        // Takes the median bin of the absolute residual. Bins are 0.00025 wide, and anything from
        // 0.25 up lands in the last bin.
        for (b in 0 until bins) { acc += hist[b]; if (acc * 2 >= n) { med = b; break } }
        // Real edges stay in the tail, so the median residual is flat-region
        // noise.
        val mad = (med + 0.5f) / bins * max
        // 0.6745 is the Gaussian ratio of median absolute deviation to sigma.
        return mad / 0.6745f * 1.06f // Gaussian MAD -> sigma, residual factor
    }

    private fun histogram(y: FloatArray, n: Int): IntArray {
        val h = IntArray(256)
        for (i in 0 until n) h[(y[i] * 255f + 0.5f).toInt().coerceIn(0, 255)]++
        return h
    }

    private fun percentile(hist: IntArray, n: Int, q: Float): Float {
        val target = (n * q).toLong()
        var acc = 0L
        // Returns the first level whose cumulative count exceeds n × q, as a 0-1 value.
        for (i in 0..255) { acc += hist[i]; if (acc > target) return i / 255f }
        return 1f
    }

    private fun stdDev(y: FloatArray, n: Int): Float {
        var s = 0.0; var s2 = 0.0
        for (i in 0 until n) { s += y[i]; s2 += y[i] * y[i] }
        val m = s / n
        // maxOf keeps float rounding from giving a negative variance.
        return sqrt(maxOf(0.0, s2 / n - m * m)).toFloat()
    }

    /** CLAHE: per-tile clipped-histogram equalization, bilinear blend. */
    private fun localContrast(y: FloatArray, w: Int, h: Int, amount: Float) {
        if (amount <= 0f) return
        // Uses one tile per 32 pixels on each axis, between 1 and 8. For example, 1600x1200 gives
        // 8x8 and 100x40 gives 3x1.
        val tx = minOf(8, maxOf(1, w / 32)); val ty = minOf(8, maxOf(1, h / 32))
        val bins = 256
        val luts = Array(tx * ty) { FloatArray(bins) }
        val hist = IntArray(bins)
        for (j in 0 until ty) for (i in 0 until tx) {
            val x0 = i * w / tx; val x1 = (i + 1) * w / tx
            val y0 = j * h / ty; val y1 = (j + 1) * h / ty
            hist.fill(0)
            for (yy in y0 until y1) for (xx in x0 until x1) {
                hist[(y[yy * w + xx] * 255f + 0.5f).toInt().coerceIn(0, 255)]++
            }
            val count = (x1 - x0) * (y1 - y0)
            val limit = maxOf(1, (2.5f * count / bins).toInt())
            var excess = 0
            for (b in 0 until bins) if (hist[b] > limit) { excess += hist[b] - limit; hist[b] = limit }
            // Clipped excess is spread evenly with the remainder on the lowest bins, so the tile
            // total stays count and the last LUT entry is 1.
            val add = excess / bins; val rest = excess % bins
            val lut = luts[j * tx + i]; var acc = 0
            for (b in 0 until bins) {
                acc += hist[b] + add + (if (b < rest) 1 else 0)
                lut[b] = acc.toFloat() / count
            }
        }
        // Precompute per-pixel interpolation weights (separable in x and y).
        val ix0 = IntArray(w); val ix1 = IntArray(w); val fx = FloatArray(w)
        for (xx in 0 until w) {
            // Positions are measured against tile centers and clamped, so pixels beyond the outer
            // centers use only the edge tiles.
            val v = ((xx + 0.5f) * tx / w - 0.5f).coerceIn(0f, (tx - 1).toFloat())
            ix0[xx] = v.toInt(); ix1[xx] = minOf(ix0[xx] + 1, tx - 1)
            fx[xx] = v - ix0[xx]
        }
        for (yy in 0 until h) {
            val v = ((yy + 0.5f) * ty / h - 0.5f).coerceIn(0f, (ty - 1).toFloat())
            val j0 = v.toInt(); val j1 = minOf(j0 + 1, ty - 1); val fy = v - j0
            val row = yy * w
            for (xx in 0 until w) {
                val i0 = ix0[xx]; val i1 = ix1[xx]; val wx = fx[xx]
                val pv = y[row + xx]
                val b = (pv * 255f + 0.5f).toInt().coerceIn(0, 255)
                val top = luts[j0 * tx + i0][b] * (1 - wx) + luts[j0 * tx + i1][b] * wx
                val bot = luts[j1 * tx + i0][b] * (1 - wx) + luts[j1 * tx + i1][b] * wx
                val eq = top * (1 - fy) + bot * fy
                y[row + xx] = pv + amount * (eq - pv)
            }
        }
    }

    /** Separable box blur with edge clamp; `tmp` is scratch. */
    private fun boxBlur(src: FloatArray, dst: FloatArray, tmp: FloatArray, w: Int, h: Int, r: Int) {
        if (r <= 0) {
            if (src !== dst) System.arraycopy(src, 0, dst, 0, w * h)
            return
        }
        // src and dst may be the same array, as in the chroma calls: the horizontal pass reads
        // only src and writes only tmp, and the vertical pass reads only tmp before writing dst.
        val div = 2 * r + 1
        for (yy in 0 until h) {
            val row = yy * w
            var s = 0f
            // Edges are clamped, so the window at x = 0 counts the first pixel r + 1 times.
            for (k in -r..r) s += src[row + k.coerceIn(0, w - 1)]
            for (xx in 0 until w) {
                tmp[row + xx] = s / div
                s += src[row + minOf(xx + r + 1, w - 1)] - src[row + maxOf(xx - r, 0)]
            }
        }
        val acc = FloatArray(w)
        for (k in -r..r) {
            val row = k.coerceIn(0, h - 1) * w
            for (xx in 0 until w) acc[xx] += tmp[row + xx]
        }
        val inv = 1f / div
        for (yy in 0 until h) {
            val row = yy * w
            for (xx in 0 until w) dst[row + xx] = acc[xx] * inv
            val addRow = minOf(yy + r + 1, h - 1) * w
            val subRow = maxOf(yy - r, 0) * w
            for (xx in 0 until w) acc[xx] += tmp[addRow + xx] - tmp[subRow + xx]
        }
    }

}

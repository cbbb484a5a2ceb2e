package com.rentania.upspm.core.thermal

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.zip.Inflater
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Đọc ảnh radiometric FLIR. Dữ liệu FFF nằm trong các đoạn APP1 bắt đầu bằng
 * "FLIR\0"; byte thứ 6 của đoạn là số thứ tự mảnh, phần từ byte 8 trở đi được
 * nối lại theo thứ tự đó.
 *
 * Tiêu đề FFF: I32 tại 20 chọn thứ tự byte (100..199 = BE, còn lại LE),
 * I32 tại 24 = vị trí thư mục bản ghi, I32 tại 28 = số bản ghi. Mỗi bản ghi 32 byte:
 *
 *   U16 loại tại 0 · I32 vị trí tại 12 · I32 kích_thước tại 16
 *
 * Loại 1 = ảnh thô (PNG-16 xám hoặc mảng U16). Loại 32 = khối Camera: hằng số
 * hiệu chuẩn để đổi số thô → nhiệt độ
 * (độ C = B / ln(R1 / (R2 · (raw + O)) + F) − 273.15).
 *
 * Không bao giờ ném ngoại lệ từ [read] hay [isFlir]; mọi lỗi đều trả về
 * "null/false".
 */
object FlirJpeg {

    /** true nếu ảnh có ít nhất một đoạn APP1 FLIR. */
    fun isFlir(bytes: ByteArray): Boolean = try {
        segments(bytes).flir.isNotEmpty()
    } catch (e: Throwable) {
        false
    }

    /** Số đo đã giải được; mọi nhiệt độ là °C. Giá trị ở chế độ chỉ đọc. */
    data class Info(
        val make: String,
        val model: String,
        val takenAt: String = "",
        val emissivity: Double? = null,
        val reflectedC: Double? = null,
        val atmosphericC: Double? = null,
        val distanceM: Double? = null,
        val maxC: Double? = null,
        val minC: Double? = null,
        val spotC: Double? = null, // giữa khung
        val width: Int = 0,
        val height: Int = 0,
        val pngRaw: Boolean = false, // ảnh thô được lưu dạng PNG-16
    ) {
        val camera: String get() = if (model.isBlank()) make.ifBlank { "FLIR" }
                                   else if (model.contains("flir", true)) model else "FLIR $model"
    }

    // ---- cấu trúc phẳng chỉ-đọc -------------------------------------------

    private class Segments(val flir: List<Pair<Int, ByteArray>>, val exif: ByteArray?)

    private fun segments(b: ByteArray): Segments {
        if (b.size < 4 || u8(b, 0) != 0xFF || u8(b, 1) != 0xD8) return Segments(emptyList(), null)
        val flir = ArrayList<Pair<Int, ByteArray>>()
        var exif: ByteArray? = null
        var i = 2
        while (i + 4 <= b.size && u8(b, i) == 0xFF) {
            val marker = u8(b, i + 1)
            if (marker == 0xFF) { i++; continue }        // byte đệm 0xFF
            // These markers stand alone with no length field, so only the two marker bytes are
            // skipped.
            if (marker == 0xD8 || marker == 0x01 || marker in 0xD0..0xD7) { i += 2; continue }
            // SOI / TEM / RST: không có số độ dài
            if (marker == 0xD9 || marker == 0xDA) break    // EOI / SOS: sau đó không còn đoạn APP
            val len = (u8(b, i + 2) shl 8) or u8(b, i + 3)
            // The length counts its own two bytes, so a value under 2 is invalid. A segment that
            // runs past the buffer ends the scan, keeping whatever was already collected.
            if (len < 2 || i + 2 + len > b.size) break     // đoạn cụt
            val start = i + 4
            val end = i + 2 + len
            if (marker == 0xE1) {
                when {
                    // An APP1 counts as FLIR only when it starts with "FLIR\0" and has more than 8
                    // payload bytes, so that start + 8 is always a valid copy start.
                    end - start > 8 && b[start]==0x46.toByte() && b[start+1]==0x4C.toByte() &&
                    b[start+2]==0x49.toByte() && b[start+3]==0x52.toByte() && b[start+4]==0.toByte() ->
                        flir.add(u8(b, start + 6) to b.copyOfRange(start + 8, end))
                    // Only the first Exif APP1 is kept. The 6 skipped bytes are "Exif" plus two
                    // padding bytes, so the copy begins at the TIFF header.
                    exif == null && end - start > 6 &&
                    String(b, start, 4, Charsets.ISO_8859_1) == "Exif" ->
                        exif = b.copyOfRange(start + 6, end)
                }
            }
            i = end
        }
        return Segments(flir, exif)
    }

    // ---- mức cao -------------------------------------------------------------

    /** null = không phải FLIR, hoặc lỗi khi đọc. fail-open: ném → null. */
    fun read(bytes: ByteArray): Info? = runCatching { readOrThrow(bytes) }.getOrNull()

    private fun readOrThrow(bytes: ByteArray): Info? {
        val seg = segments(bytes)
        if (seg.flir.isEmpty()) return null
        val out = ByteArrayOutputStream()
        // Fragments are joined by the sequence byte, not by file order. Two fragments with the
        // same number keep their file order, because sortedBy is stable.
        seg.flir.sortedBy { it.first }.forEach { out.write(it.second) }
        val fff = out.toByteArray()
        val exif = seg.exif?.let { runCatching { exifMakeModel(it) }.getOrNull() }

        val make = exif?.first.orEmpty().ifBlank { "FLIR" }
        var model = exif?.second.orEmpty()
        val fallback = Info(make, model)
        if (fff.size < 64 || String(fff, 0, 3, Charsets.ISO_8859_1) != "FFF") return fallback

        // --- chỉ mục bản ghi -------------------------------------------------
        val be = ByteBuffer.wrap(fff).order(ByteOrder.BIG_ENDIAN)
        // Only the big-endian read is tested: a value in 100..199 read as BE selects BE for the
        // whole FFF header, and any other value falls back to little-endian.
        val order = if (be.getInt(20) in 100..199) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
        val hdr = ByteBuffer.wrap(fff).order(order)
        val dirAt = hdr.getInt(24); val count = hdr.getInt(28)
        // The directory end is computed in Long so that a large count times 32 plus dirAt cannot
        // overflow Int. A count above 1000 or below 1 is treated as a damaged header.
        if (dirAt < 0 || count !in 1..1000 || dirAt + count * 32L > fff.size) return fallback

        var camera: ByteBuffer? = null
        var raw: ByteBuffer? = null
        for (k in 0 until count) {
            val e = dirAt + k * 32
            val type = hdr.getShort(e).toInt() and 0xFFFF
            val off = hdr.getInt(e + 12); val len = hdr.getInt(e + 16)
            // A record whose range lies outside the FFF buffer is skipped rather than failing the
            // whole read. The sum uses Long for the same overflow reason as the directory check.
            if (off < 0 || len <= 0 || off.toLong() + len > fff.size) continue
            val rec = ByteBuffer.wrap(fff, off, len).slice()
            // Only the first record of each type is kept. Later duplicates of type 1 or 32 are
            // ignored.
            if (type == 1 && raw == null) raw = ordered(rec)
            if (type == 32 && camera == null) camera = ordered(rec)
        }
        val cam = camera ?: return fallback
        // The model from the Camera block at offset 212 wins over the EXIF model, but only if it
        // has at least one letter or digit. Otherwise the EXIF value is used, or "" if neither
        // qualifies.
        model = listOf(str(cam, 212, 32), model).firstOrNull { it.any(Char::isLetterOrDigit) } ?: ""

        // --- hiệu chuẩn ---------------------------------------------------------
        val c = Constants.of(cam)
        val taken = takenAt(cam)

        // --- bàn ---------------------------------------------------------
        var maxC: Double? = null; var minC: Double? = null
        var spotC: Double? = null; var w = 0; var h = 0
        var png = false
        val r = raw?.let { rawImage(it) }
        if (r != null) {
            w = r.width; h = r.height; png = r.png
            if (c != null) {
                var lo = Int.MAX_VALUE; var hi = Int.MIN_VALUE
                r.values.forEach { if (it < lo) lo = it; if (it > hi) hi = it }
                // The min and max are taken on raw counts before conversion. This relies on
                // celsius rising with raw, and it becomes null when the result falls outside
                // -100..3000 °C.
                maxC = c.celsius(hi.toDouble()); minC = c.celsius(lo.toDouble())
                // The spot is the centre pixel. For example, with 640x480 the index is 240*640+320
                // = 153920.
                spotC = c.celsius(r.values[(r.height / 2) * r.width + r.width / 2].toDouble())
            }
        }
        return Info(make, model, taken,
            c?.emissivity, c?.reflectedC, c?.atmosphericC, c?.distance,
            maxC, minC, spotC, w, h, png)
    }

    // ---- mức thấp -------------------------------------------------------------

    /** Bản ghi bắt đầu bằng U16 = 2 khi đọc LE thì là LE, ngược lại BE. */
    private fun ordered(rec: ByteBuffer): ByteBuffer {
        val b = rec.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        return if ((b.getShort(0).toInt() and 0xFFFF) == 2) b
        else rec.duplicate().order(ByteOrder.BIG_ENDIAN)
    }

    private fun str(b: ByteBuffer, at: Int, len: Int): String {
        if (at + len > b.limit()) return ""
        val a = ByteArray(len) { b.get(at + it) }
        val z = a.indexOf(0)
        return String(a, 0, if (z < 0) len else z, Charsets.ISO_8859_1).trim()
    }

    private fun floatAt(b: ByteBuffer, at: Int): Double? {
        if (at + 4 > b.limit()) return null
        val v = b.getFloat(at).toDouble()
        return v.takeIf { it.isFinite() }
    }

    /** Thời điểm chụp: giây Unix tại 900, độ lệch múi giờ (phút) tại 908. */
    private fun takenAt(cam: ByteBuffer): String {
        if (910 > cam.limit()) return ""
        // The seconds are read as an unsigned 32-bit value, so values above Int.MAX are not
        // negative.
        val unix = cam.getInt(900).toLong() and 0xFFFFFFFFL
        val tz = cam.getShort(908).toInt()
        // Timestamps before 2005-01-01 UTC (1104537600) and offsets beyond ±14 h count as unset.
        // The result is the local time formatted as ISO text with no zone.
        return if (unix < 1_104_537_600L || tz !in -840..840) ""
        else LocalDateTime.ofEpochSecond(unix - tz * 60L, 0, ZoneOffset.UTC).toString()
    }

    /** Hằng số hiệu chuẩn của khối Camera + nhiệt độ thô → °C. */
    class Constants(
        val emissivity: Double, val distance: Double,
        val reflectedC: Double, val atmosphericC: Double, val windowC: Double,
        val windowTransmission: Double, val humidity: Double,
        val r1: Double, val r2: Double, val b: Double,
        val f: Double, val o: Double,
        val alpha1: Double, val alpha2: Double, val beta1: Double, val beta2: Double, val x: Double,
    ) {
        fun celsius(raw: Double): Double? {
            val e = emissivity; val t2 = windowTransmission; val wa = 1 - t2
            // The window reflection is fixed at 0, so r2B is always 0 and rawFor leaves it out.
            val tw = 0.0   // hệ số phản xạ của cửa sổ
            // h2o is the water-vapour term taken from relative humidity and the air temperature in
            // °C. It feeds the two-band atmospheric transmission tau.
            val h2o = humidity * exp(1.5587 + 0.06939 * atmosphericC
                - 0.00027816 * atmosphericC*atmosphericC + 6.8455e-7 * atmosphericC*atmosphericC*atmosphericC)
            val dist = sqrt(distance / 2)
            val tau = x * exp(-dist * (alpha1 + beta1 * sqrt(h2o))) +
                      (1 - x) * exp(-dist * (alpha2 + beta2 * sqrt(h2o)))
            val atm1Raw = rawOf(reflectedC); val atm2Raw = rawOf(atmosphericC); val windRaw = rawOf(windowC)
            val r1A = (1 - e) / e * atm1Raw
            val a1 = (1 - tau) / e / tau * atm2Raw
            val w1 = wa / e / tau / t2 * windRaw
            val r2B = tw / e / tau / t2 / tau * atm1Raw
            val a2 = (1 - tau) / e / tau / t2 / tau * atm2Raw
            // The measured raw is divided by the transmission losses, and then each emitted and
            // reflected contribution is subtracted. An emissivity of 0 is impossible because
            // Constants.of forces em into (0,1].
            val rawObj = raw / e / tau / t2 / tau - a1 - a2 - w1 - r1A - r2B
            val t = b / ln(r1 / (r2 * (rawObj + o)) + f) - 273.15
            // NaN, infinite or implausible temperatures, such as when the ln argument is ≤ 0,
            // become null instead of a number.
            return t.takeIf { it.isFinite() && it > -100 && it < 3000 }
        }

        /** Đảo: độ C → giá trị thô. */
        fun rawFor(c: Double): Double {
            val e = emissivity; val t2 = windowTransmission
            val h2o = humidity * exp(1.5587 + 0.06939 * atmosphericC
                - 0.00027816 * atmosphericC*atmosphericC + 6.8455e-7 * atmosphericC*atmosphericC*atmosphericC)
            val dist = sqrt(distance / 2)
            val tau = x * exp(-dist * (alpha1 + beta1 * sqrt(h2o))) +
                      (1 - x) * exp(-dist * (alpha2 + beta2 * sqrt(h2o)))
            val atm1Raw = rawOf(reflectedC); val atm2Raw = rawOf(atmosphericC); val windRaw = rawOf(windowC)
            val a1 = (1 - tau) / e / tau * atm2Raw
            val a2 = (1 - tau) / e / tau / t2 / tau * atm2Raw
            val w1 = (1 - t2) / e / tau / t2 * windRaw
            val r1A = (1 - e) / e * atm1Raw
            val totalAtmospheric = a1 + a2 + w1 + r1A
            // This is the inverse of celsius without the r2B term. It matches celsius only because
            // tw is 0 there.
            return (rawOf(c) + totalAtmospheric) * e * tau * t2 * tau
        }

        private fun rawOf(t: Double) = r1 / (r2 * (exp(b / (t + 273.15)) - f)) - o

        companion object {
            fun of(cam: ByteBuffer): Constants? {
                fun f(at: Int) = FlirJpeg.floatAt(cam, at)
                // nhiệt độ lưu theo Kelvin; ngoài khoảng hợp lệ → 20 °C
                fun temp(at: Int) = f(at)?.takeIf { it > 0 && it < 2000 }?.minus(273.15) ?: 20.0
                val r1 = f(88) ?: return null
                val rb = f(92) ?: return null
                val rf = f(96) ?: return null
                if (780 > cam.limit()) return null
                // The O offset is stored as an I32 rather than a float. This requires the block to
                // reach 780, which is checked above.
                val ro = cam.getInt(776)
                val r2 = f(780)?.takeIf { it > 0 } ?: 1.0
                if (r1 <= 0 || rb <= 0) return null
                val em = f(32)?.takeIf { it > 0 && it <= 1 } ?: 1.0
                // A humidity above 2 is taken to be a percentage, so 45 becomes 0.45. Anything
                // outside 0..1 after that becomes 0.5.
                val rh = f(60)?.let { if (it > 2) it / 100 else it }?.takeIf { it in 0.0..1.0 } ?: 0.5
                return Constants(em, f(36)?.takeIf { it >= 0 && it < 10000 } ?: 1.0,
                    temp(40), temp(44), temp(48), f(52)?.takeIf { it > 0 && it <= 1 } ?: 1.0, rh,
                    r1, r2, rb, rf, ro.toDouble(),
                    f(112) ?: 0.006569, f(116) ?: 0.01262, f(120) ?: -0.002276, f(124) ?: -0.00667, f(128) ?: 1.9)
            }
        }
    }

    // ---- bàn PNG-16 ----------------------------------------------------------

    private class RawImage(val width: Int, val height: Int, val values: IntArray, val png: Boolean)

    private fun rawImage(r: ByteBuffer): RawImage? {
        if (r.limit() < 40) return null
        val w = r.getShort(2).toInt() and 0xFFFF; val h = r.getShort(4).toInt() and 0xFFFF
        if (w !in 1..4096 || h !in 1..4096) return null
        val data = ByteArray(r.limit() - 32) { r.get(32 + it) }
        // Dò PNG trước, sau đó mới coi là mảng U16 thô.
        if (data.size >= 8 && u8(data, 0) == 0x89 && data[1] == 0x50.toByte()
            && data[2] == 0x4E.toByte() && data[3] == 0x47.toByte()) {
            val image = Png16.decode(data) ?: return null
            // The PNG size must match the record header. A mismatch rejects the image rather than
            // mis-indexing pixels.
            if (image.width != w || image.height != h) return null
            // mẫu PNG được đảo thứ tự hai byte
            return RawImage(w, h,
                IntArray(image.values.size) { val v = image.values[it]; ((v and 0xFF) shl 8) or (v ushr 8) },
                png = true)
        }
        /**
         * The raw U16 array must hold w*h samples after the 32-byte record header. Any extra bytes
         * are ignored.
         */
        if (data.size < w * h * 2) return null

        /**
         * The samples use the byte order that ordered() chose for the record.
         */
        val samples = ByteBuffer.wrap(data).order(r.order())
        return RawImage(w, h, IntArray(w * h) { samples.getShort(it * 2).toInt() and 0xFFFF }, png = false)
    }

    /** Bộ giải PNG xám 16-bit tối giản, không xen kẽ.
     *  Mọi thứ `Throwable` → null. */
    object Png16 {
        class Image(val width: Int, val height: Int, val values: IntArray)

        fun decode(p: ByteArray): Image? = runCatching {
            if (p.size < 8 || u8(p, 0) != 0x89) return@runCatching null
            val be = ByteBuffer.wrap(p).order(ByteOrder.BIG_ENDIAN)
            var at = 8
            var w = 0; var h = 0; var depth = 0; var color = -1; var interlace = 0
            val idat = ByteArrayOutputStream()
            while (true) {
                if (at + 8 > p.size) break
                val length = be.getInt(at); val type = String(p, at + 4, 4, Charsets.ISO_8859_1)
                // A chunk with a negative length, or one that extends past the data together with
                // its 4-byte CRC, ends the scan. CRCs are never checked.
                if (length < 0 || at + 12 + length > p.size) break
                val data = at + 8
                when (type) {
                    "IHDR" -> { w = be.getInt(data); h = be.getInt(data + 4); depth = u8(p, data + 8)
                                color = u8(p, data + 9); interlace = u8(p, data + 12) }
                    "IDAT" -> idat.write(p, data, length)
                    "IEND" -> break
                }
                at += 12 + length
            }
            if (w !in 1..4096 || h !in 1..4096 || depth != 16 || color != 0 || interlace != 0)
                return@runCatching null
            val stride = w * 2
            /**
             * Every row holds one filter byte plus w*2 sample bytes. For example, 160x120 gives
             * 321*120 = 38520 bytes.
             */
            val raw = ByteArray((stride + 1) * h)
            val inflater = Inflater()
            try {
                inflater.setInput(idat.toByteArray()); var n = 0
                while (n < raw.size && !inflater.finished()) {
                    val got = inflater.inflate(raw, n, raw.size - n)
                    // The loop stops when inflate makes no progress, so truncated IDAT data cannot
                    // loop forever. The length check below then rejects it.
                    if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    n += got
                }
                if (n < raw.size) return@runCatching null
            } finally { inflater.end() }

            val cur = ByteArray(stride); val prev = ByteArray(stride); val out = IntArray(w * h)
            val bpp = 2  // 16-bit xám = 2 byte mỗi mẫu × 1 channel
            for (y in 0 until h) {
                val base = y * (stride + 1); val filter = u8(raw, base)
                for (x in 0 until stride) {
                    val v = raw[base + 1 + x].toInt() and 0xFF
                    // Bytes to the left of the row start and the row above the first row are taken
                    // as 0, as the PNG filters require.
                    val a = if (x >= bpp) cur[x - bpp].toInt() and 0xFF else 0
                    val b = prev[x].toInt() and 0xFF
                    val c = if (x >= bpp) prev[x - bpp].toInt() and 0xFF else 0
                    val recon = when (filter) {
                        // The sum may exceed 255. Converting it with toByte keeps the low 8 bits,
                        // which gives the modulo-256 arithmetic that PNG needs.
                        0 -> v; 1 -> v + a; 2 -> v + b; 3 -> v + ((a + b) ushr 1)
                        4 -> v + paeth(a, b, c); else -> return@runCatching null
                    }
                    cur[x] = recon.toByte()
                }
                for (x in 0 until w) out[y * w + x] = ((cur[2*x].toInt() and 0xFF) shl 8) or (cur[2*x+1].toInt() and 0xFF)
                System.arraycopy(cur, 0, prev, 0, stride)
            }
            Image(w, h, out)
        }.getOrNull()

        private fun paeth(a: Int, b: Int, c: Int): Int {
            val p = a + b - c
            val pa = abs(p - a); val pb = abs(p - b); val pc = abs(p - c)
            // Ties are broken in the order a, then b, then c. Changing this order would
            // reconstruct a different pixel.
            return if (pa <= pb && pa <= pc) a else if (pb <= pc) b else c
        }
    }

    // ---- số đo nhỏ -------------------------------------------------------------

    /** Trả (Make, Model) từ mảnh TIFF trong EXIF, chỉ đọc IFD0.
     *  Có thể ném; nơi gọi bọc trong runCatching. */
    private fun exifMakeModel(t: ByteArray): Pair<String, String> {
        val order = when (String(t, 0, 2, Charsets.ISO_8859_1)) {
            "II" -> ByteOrder.LITTLE_ENDIAN
            "MM" -> ByteOrder.BIG_ENDIAN
            else -> return "" to ""
        }
        val b = ByteBuffer.wrap(t).order(order)
        val ifd = b.getInt(4)
        if (ifd < 8 || ifd + 2 > t.size) return "" to ""
        val n = b.getShort(ifd).toInt() and 0xFFFF
        var make = ""; var model = ""
        for (k in 0 until n) {
            val e = ifd + 2 + k * 12
            if (e + 12 > t.size) break
            val tag = b.getShort(e).toInt() and 0xFFFF
            val type = b.getShort(e + 2).toInt() and 0xFFFF
            val cnt = b.getInt(e + 4)
            // Only ASCII entries for tag 271 (Make) and 272 (Model) with 1..256 characters are
            // read.
            if (type != 2 || tag != 271 && tag != 272 || cnt !in 1..256) continue
            // Values of 4 bytes or fewer are stored inline in the entry. Longer ones are given by
            // an offset from the TIFF start.
            val at = if (cnt <= 4) e + 8 else b.getInt(e + 8)
            if (at < 0 || at + cnt > t.size) continue
            val s = String(t, at, cnt, Charsets.ISO_8859_1).substringBefore('\u0000').trim()
            if (tag == 271) make = s else model = s
        }
        return make to model
    }

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
}

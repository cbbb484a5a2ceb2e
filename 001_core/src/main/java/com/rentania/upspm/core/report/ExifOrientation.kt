package com.rentania.upspm.core.report

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The EXIF orientation of a photo (1..8), read from a JPEG's APP1 segment or a HEIF file's Exif
 * item. Word ignores the tag, so sideways photos have to be turned before they are placed.
 */
object ExifOrientation {
    private val HEIF_BRANDS = setOf("heic", "heix", "heim", "heis", "hevc", "hevx", "mif1", "msf1", "avif")

    /** Whether the file's first 12 bytes are an ISO-BMFF `ftyp` box of a HEIF brand. */
    fun heif(head12: ByteArray): Boolean {
        if (head12.size < 12) return false
        // Bytes 0..3 are the box size. Bytes 4..7 must be the box type `ftyp`, and bytes 8..11 are
        // the major brand.
        if (String(head12, 4, 4, Charsets.ISO_8859_1) != "ftyp") return false
        return String(head12, 8, 4, Charsets.ISO_8859_1) in HEIF_BRANDS
    }

    /** The orientation tag (274) of IFD0; 1 when there is none or it cannot be read. */
    fun of(bytes: ByteArray): Int {
        val tiff = if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
            jpegTiff(bytes) else heifTiff(bytes)
        // A malformed offset makes ByteBuffer throw, and runCatching turns that into 1. A tag
        // value outside 1..8 also becomes 1.
        return tiff?.let { runCatching { orientation(bytes, it) }.getOrNull() }?.takeIf { it in 1..8 } ?: 1
    }

    /** The image size from the largest `ispe` property of a HEIF file (the primary image). */
    fun heifSize(bytes: ByteArray): Pair<Int, Int>? {
        var best: Pair<Int, Int>? = null
        var i = 4
        while (i + 16 <= bytes.size) {
            if (bytes[i] == 'i'.code.toByte() && bytes[i + 1] == 's'.code.toByte() &&
                bytes[i + 2] == 'p'.code.toByte() && bytes[i + 3] == 'e'.code.toByte()) {
                val b = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
                // An `ispe` box is size(4) type(4) version/flags(4) width(4) height(4), 20 bytes
                // in all, and its size sits 4 bytes before the type. Starting at i = 4 keeps i - 4
                // in range.
                val size = b.getInt(i - 4)
                if (size == 20) {
                    val w = b.getInt(i + 8); val h = b.getInt(i + 12)
                    // Areas are compared as Long so that large sizes cannot overflow Int, for
                    // example 50000 × 50000. Smaller `ispe` boxes lose to the largest one.
                    if (w > 0 && h > 0 && (best == null || w.toLong() * h > best.first.toLong() * best.second))
                        best = w to h
                }
            }
            i++
        }
        return best
    }

    /** Orientations 5..8 turn the picture a quarter, so its width and height swap. */
    fun sideways(o: Int): Boolean = o in 5..8

    /** Offset of the TIFF header inside a JPEG's Exif APP1 segment. */
    private fun jpegTiff(b: ByteArray): Int? {
        var i = 2
        while (i + 4 <= b.size) {
            if (b[i] != 0xFF.toByte()) return null
            val marker = b[i + 1].toInt() and 0xFF
            // Start of scan or end of image: no more metadata segments.
            if (marker == 0xDA || marker == 0xD9) return null
            val len = ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
            if (marker == 0xE1 && i + 10 <= b.size &&
                String(b, i + 4, 6, Charsets.ISO_8859_1) == "Exif\u0000\u0000") return i + 10
            // The segment length counts its own two length bytes but not the two marker bytes,
            // hence 2 + len.
            i += 2 + len
        }
        return null
    }

    /** Offset of the TIFF header of a HEIF file's Exif item, found by its "Exif\0\0" prefix. */
    private fun heifTiff(b: ByteArray): Int? {
        val sig = "Exif\u0000\u0000".toByteArray(Charsets.ISO_8859_1)
        var i = 0
        // The 4 spare bytes keep the two byte-order letters after the prefix in range.
        while (i + sig.size + 4 <= b.size) {
            if ((sig.indices).all { b[i + it] == sig[it] }) {
                val t = i + sig.size
                val order = String(b, t, 2, Charsets.ISO_8859_1)
                // The prefix can occur by chance in image data, so a hit without "II" or "MM" is
                // passed over and the scan goes on.
                if (order == "II" || order == "MM") return t
            }
            i++
        }
        return null
    }

    private fun orientation(bytes: ByteArray, at: Int): Int? {
        val order = when (String(bytes, at, 2, Charsets.ISO_8859_1)) {
            "II" -> ByteOrder.LITTLE_ENDIAN
            "MM" -> ByteOrder.BIG_ENDIAN
            else -> return null
        }
        val b = ByteBuffer.wrap(bytes).order(order)
        // The IFD0 offset is counted from the TIFF header. An offset that points back into the
        // 8-byte header is refused.
        val ifd = at + b.getInt(at + 4)
        if (ifd < at + 8 || ifd + 2 > bytes.size) return null
        val n = b.getShort(ifd).toInt() and 0xFFFF
        for (k in 0 until n) {
            // Each entry is tag(2) type(2) count(4) value(4). A SHORT value is stored in the first
            // two bytes of the value field, at e + 8.
            val e = ifd + 2 + k * 12
            if (e + 12 > bytes.size) break
            if ((b.getShort(e).toInt() and 0xFFFF) == 274) return b.getShort(e + 8).toInt() and 0xFFFF
        }
        return null
    }
}

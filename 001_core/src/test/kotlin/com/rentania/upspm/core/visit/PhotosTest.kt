/*
 * Checks three photo paths of a visit report: classic colour and brightness correction with the
 * choice of which copy prints, reading a FLIR radiometric JPEG into thermal fields and captions,
 * and the JSON sent and received for an AI-edited copy. The FLIR case builds its JPEG in memory
 * from a Planck model, so the expected temperatures are known before parsing. Which copy prints is
 * decided on a temporary directory where file sizes matter.
 */
package com.rentania.upspm.core.visit

import com.rentania.upspm.core.thermal.FlirPhoto
import com.rentania.upspm.core.thermal.ThermalCaption
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Instant
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PhotosTest {
    /**
     * Rec. 601 luma of the RGB bytes of an ARGB int, alpha ignored; used to compare average
     * brightness before and after.
     */
    private fun luma(c: Int) = 0.299 * ((c shr 16) and 255) + 0.587 * ((c shr 8) and 255) + 0.114 * (c and 255)

    @Test
    fun enhanceLiftsADarkBluishFrameAndPicksThePrintFile() {
        // A dim bluish frame: a gray-to-white ramp with a blue cast and a little grain.
        val w = 96; val h = 64
        // A fixed seed keeps the grain, and so every average asserted below, the same on each run.
        val rnd = java.util.Random(7)
        val argb = IntArray(w * h) { i ->
            val x = i % w; val y = i / w
            // The base level runs from 12 at the top-left to 12 + 158 * 50 / 160 = 61 at the
            // bottom-right, plus grain of −3..3, so v stays in 9..64. Red gets 0.85 v, green 0.95
            // v and blue 1.2 v, which never reaches the 255 cap, all under alpha 0x80.
            val v = 12 + (x + y) * 50 / (w + h) + rnd.nextInt(7) - 3
            (0x80 shl 24) or ((v * 0.85).toInt() shl 16) or ((v * 0.95).toInt() shl 8) or (v * 1.2).toInt().coerceAtMost(255)
        }
        val (out, report) = PhotoEnhance.enhanceWithReport(argb, w, h)
        // enhance must return exactly the pixels of enhanceWithReport, so the report describes the
        // same run.
        assertContentEquals(out, PhotoEnhance.enhance(argb, w, h))
        assertEquals(w * h, out.size)
        assertTrue(out.all { it ushr 24 == 0x80 }, "alpha kept")
        // The first gain must raise and the third lower, the reverse of the cast built in above.
        assertTrue(report.gains[2] < 1f && report.gains[0] > 1f, "blue cast pulled back: ${report.gains.toList()}")
        assertTrue(report.gamma < 1f, "dark frame lifted: gamma ${report.gamma}")
        // Mean luma on the 0..255 scale must rise by more than 20.
        assertTrue(out.map(::luma).average() > argb.map(::luma).average() + 20)
        // Mean blue minus red per pixel; the input's is about 0.35 v, and the output must keep
        // under half of it.
        fun cast(px: IntArray) = px.map { (it and 255) - ((it shr 16) and 255) }.average()
        assertTrue(cast(out) < cast(argb) / 2, "blue-minus-red ${cast(out)} vs ${cast(argb)}")
        // A tiny frame still comes back whole; no pixels is refused.
        assertEquals(4, PhotoEnhance.enhance(IntArray(4) { 0xFF808080.toInt() }, 2, 2).size)
        // A 0 by 0 frame is refused rather than returned as an empty array.
        assertFailsWith<IllegalArgumentException> { PhotoEnhance.enhance(IntArray(0), 0, 0) }

        val dir = Files.createTempDirectory("photos").toFile()
        File(dir, "photos").mkdirs()
        // Writes a file of the given size filled with 1s; a 0-byte file is a copy that exists but
        // is empty.
        fun put(rel: String, bytes: Int) = File(dir, rel).writeBytes(ByteArray(bytes) { 1 })
        put("photos/cab.jpg", 10); put("photos/cab-enhanced.jpg", 10); put("photos/cab-ai.jpg", 0)
        val p = Photo("p1", PhotoKind.BATTERY_CABINET, "photos/cab.jpg")
        assertTrue(PhotoEnhance.wanted(p))
        // The enhanced path puts -enhanced before the extension in the same folder.
        assertEquals("photos/cab-enhanced.jpg", PhotoEnhance.enhancedPath(p))
        assertFalse(PhotoEnhance.wanted(p.copy(kind = PhotoKind.DISPLAY)))
        // A path that climbs out with .. is not wanted.
        assertFalse(PhotoEnhance.wanted(p.copy(file = "photos/../x.jpg")))
        val done = p.copy(enhancedFile = PhotoEnhance.enhancedPath(p), aiFile = AiPhotoEnhance.aiPath(p))
        // Once both copy paths are recorded the photo is no longer wanted.
        assertFalse(PhotoEnhance.wanted(done))
        // The AI copy is empty, so the enhanced copy prints; "use original" prints the original.
        assertEquals(File(dir, "photos/cab-enhanced.jpg"), PhotoEnhance.printFile(dir, done))
        assertEquals(File(dir, "photos/cab.jpg"), PhotoEnhance.printFile(dir, done.copy(useOriginal = true)))
        put("photos/cab-ai.jpg", 10)
        // With 10 bytes in it the AI copy now wins; useClassic still picks the enhanced copy.
        assertEquals(File(dir, "photos/cab-ai.jpg"), PhotoEnhance.printFile(dir, done))
        assertEquals(File(dir, "photos/cab-enhanced.jpg"), PhotoEnhance.printFile(dir, done.copy(useClassic = true)))
        dir.deleteRecursively()
    }

    // FLIR calibration of the test camera (Planck constants; O is stored as an integer).
    private val r1 = 17096.453; private val r2 = 0.046843; private val b = 1428.0; private val f = 1.0; private val o = -6953
    /**
     * Raw counts for a Celsius temperature: converts to kelvin, then R1 / (R2 · (e^(B/T) − F)) −
     * O; with O negative the subtraction adds 6953.
     */
    private fun planckRaw(c: Double) = r1 / (r2 * (exp(b / (c + 273.15)) - f)) - o

    /** A FLIR-style JPEG: EXIF Make/Model, then the FFF record split over two APP1 "FLIR" segments. */
    private fun flirJpeg(temps: DoubleArray, w: Int, h: Int, emissivity: Double, taken: Instant): ByteArray {
        // Reflected temperature in °C; it is mixed into every raw value and written to the camera
        // record in kelvin.
        val reflected = 20.0
        // What the camera measures through emissivity e: e·L(T) + (1 − e)·L(reflected).
        val raw = temps.map { (emissivity * planckRaw(it) + (1 - emissivity) * planckRaw(reflected)).roundToInt() }
        // The raw image as a 16-bit gray PNG with its two bytes swapped, as FLIR stores it.
        val img = BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY)
        img.raster.setPixels(0, 0, w, h, raw.map { ((it and 0xFF) shl 8) or (it ushr 8) }.toIntArray())
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        // Raw record: a 32-byte little-endian header with 2, width and height in its first three
        // shorts, then the PNG from offset 32.
        val rawRec = ByteBuffer.allocate(32 + png.size).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(0, 2).putShort(2, w.toShort()).putShort(4, h.toShort()).put(32, png)
        // Camera record of 1024 little-endian bytes: emissivity at 32, reflected temperature in
        // kelvin at 40, R1, B and F at 88..96, O as an int at 776, R2 at 780 and the capture time
        // as epoch seconds at 900.
        val cam = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN).apply {
            putShort(0, 2)
            putFloat(32, emissivity.toFloat()); putFloat(36, 0f)
            putFloat(40, (reflected + 273.15).toFloat()); putFloat(44, 293.15f); putFloat(48, 293.15f)
            putFloat(52, 1f); putFloat(60, 0.5f)
            putFloat(88, r1.toFloat()); putFloat(92, b.toFloat()); putFloat(96, f.toFloat())
            putInt(776, o); putFloat(780, r2.toFloat())
            putInt(900, taken.epochSecond.toInt()); putShort(908, 360) // 6 h west of UTC
        }
        // Types 1 and 32 tag the raw and camera records in the directory.
        val recs = listOf(1 to rawRec.array(), 32 to cam.array())
        // Big-endian FFF container: a 64-byte header, one 32-byte directory entry per record, then
        // the data; with two records the data starts at 128.
        val fff = ByteBuffer.allocate(64 + 32 * recs.size + recs.sumOf { it.second.size }).order(ByteOrder.BIG_ENDIAN)
        // Header: the FFF magic, 100 at 20, the directory offset 64 at 24 and the record count at
        // 28.
        fff.put(0, "FFF\u0000".toByteArray()).putInt(20, 100).putInt(24, 64).putInt(28, recs.size)
        var at = 64 + 32 * recs.size
        // Each entry holds its type at +0, data offset at +12 and size at +16; records are laid
        // end to end.
        recs.forEachIndexed { k, (type, data) ->
            fff.putShort(64 + 32 * k, type.toShort()).putInt(64 + 32 * k + 12, at).putInt(64 + 32 * k + 16, data.size)
            fff.put(at, data); at += data.size
        }
        val all = fff.array()
        val out = ByteArrayOutputStream()
        fun segment(marker: Int, payload: ByteArray) {
            // The segment length is big-endian and counts its own two bytes but not the marker.
            out.write(0xFF); out.write(marker); out.write((payload.size + 2) shr 8); out.write((payload.size + 2) and 0xFF)
            out.write(payload)
        }
        out.write(0xFF); out.write(0xD8)
        // EXIF: a little-endian TIFF with IFD0 holding Make and Model.
        val make = "FLIR Systems AB\u0000".toByteArray(); val model = "E76\u0000".toByteArray()
        // 8 header bytes, a 2-byte entry count, two 12-byte entries and a 4-byte next-IFD link put
        // the Make text at 38, the offset stored in its entry.
        val tiff = ByteBuffer.allocate(8 + 2 + 24 + 4 + make.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("II".toByteArray()); putShort(42); putInt(8); putShort(2)
            putShort(271.toShort()); putShort(2); putInt(make.size); putInt(38)
            // Model is exactly four bytes, so it sits inline in the entry instead of behind an
            // offset.
            putShort(272.toShort()); putShort(2); putInt(model.size); put(model)
            putInt(0); put(make)
        }.array()
        segment(0xE1, "Exif\u0000\u0000".toByteArray() + tiff)
        // Two fragments, the second written first: they join by their sequence byte.
        val cut = all.size / 2
        for ((seq, part) in listOf(1 to all.copyOfRange(cut, all.size), 0 to all.copyOfRange(0, cut)))
            // Each APP1 payload is the FLIR header, this part's sequence byte, a 1, then its half
            // of the FFF bytes.
            segment(0xE1, "FLIR\u0000\u0001".toByteArray() + byteArrayOf(seq.toByte(), 1) + part)
        // A token SOS segment and EOI close the file; no scan data follows.
        segment(0xDA, ByteArray(10)); out.write(0xFF); out.write(0xD9)
        return out.toByteArray()
    }

    @Test
    fun flirJpegTagsThePhotoAndCaptionsIt() {
        val w = 8; val h = 6
        // 3.1 °C in the corner, 72.46 °C hot spot, 36.0 °C at the centre pixel (4, 3).
        val temps = DoubleArray(w * h) { 25.0 }.also { it[0] = 3.1; it[5] = 72.46; it[3 * w + 4] = 36.0 }
        val bytes = flirJpeg(temps, w, h, 0.95, Instant.parse("2026-07-23T16:41:00Z"))
        val p = Photo("ir1", PhotoKind.UNSORTED, "photos/ir1.jpg", caption = "Breaker CB2 hot.", takenAt = "2026-07-23T10:00")
        val t = FlirPhoto.fromBytes(p, bytes)
        assertEquals(PhotoKind.INFRARED, t.kind)
        // Index 5 is the top-row hot spot and 3 * 8 + 4 = 28 the centre; the maximum 72.46 is
        // reported to one decimal.
        assertEquals(72.5, t.irMaxC); assertEquals(3.1, t.irMinC); assertEquals(36.0, t.irSpotC)
        // Make and Model combine into one camera name.
        assertEquals(0.95, t.irEmissivity); assertEquals("FLIR E76", t.irCamera)
        // Captured at 16:41 UTC; with the 360-minute offset this becomes 10:41 local and replaces
        // the photo's own 10:00.
        assertEquals("2026-07-23T10:41", t.takenAt)
        // 72.5 × 9 / 5 + 32 = 162.5 °F; only the maximum gets a Fahrenheit figure.
        assertEquals("Thermal image, max 72.5 °C (162.5 °F), min 3.1 °C, FLIR E76", ThermalCaption.of(t))
        // printed puts the photo's caption first, then the thermal text.
        assertEquals("Breaker CB2 hot. Thermal image, max 72.5 °C (162.5 °F), min 3.1 °C, FLIR E76", ThermalCaption.printed(t))
        // A blank caption adds nothing, not even a leading space.
        assertEquals(ThermalCaption.of(t), ThermalCaption.printed(t.copy(caption = " ")))
        // A plain JPEG (no FLIR segment) and a broken one leave the photo as it was.
        assertEquals(p, FlirPhoto.fromBytes(p, byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())))
        // Cut to 40 bytes the file ends inside the EXIF segment, and the photo comes back equal to
        // the input.
        assertEquals(p, FlirPhoto.fromBytes(p, bytes.copyOf(40)))
        // Without thermal fields there is no thermal caption, and printed falls back to the
        // caption alone.
        assertNull(ThermalCaption.of(p)); assertEquals("Breaker CB2 hot.", ThermalCaption.printed(p))
        val second = t.copy(id = "ir2", irMaxC = 40.4, irCamera = " ")
        // 40.4 °C is 104.72 °F, shown as 104.7; a blank camera name is left out with its comma.
        assertEquals("Thermal image, max 40.4 °C (104.7 °F), min 3.1 °C", ThermalCaption.of(second))
        // The sentence takes the highest maximum over photos with thermal data, 72.5, rounds it to
        // a whole 73 and uses the plural wording for two such photos; p has no data and is
        // skipped.
        assertEquals("Thermal images showed a highest temperature of 73 °C.", ThermalCaption.notesSentence(listOf(p, t, second)))
        assertEquals("The thermal image showed a highest temperature of 40 °C.", ThermalCaption.notesSentence(listOf(second)))
        assertNull(ThermalCaption.notesSentence(listOf(p)))
    }

    /**
     * Checks the AI request body, aspect ratios, reply decoding and the failures that must surface
     * as IOException.
     */
    @Test
    fun aiPhotoBodyAndReply() {
        // 300 bytes counting up and wrapping, so a decode that shifts or drops bytes is caught.
        val jpeg = ByteArray(300) { it.toByte() }
        // The body is parsed back so each field is checked by structure, not by text layout.
        val body = Json.parseToJsonElement(AiPhotoEnhance.requestBody(jpeg, 4000, 3000)).jsonObject
        assertEquals(AiPhotoEnhance.MODEL, body["model"]!!.jsonPrimitive.content)
        // 4000 × 3000 reduces to 4:3; below, 1080 × 1920 reduces to 9:16 and a zero side falls
        // back to 1:1.
        assertEquals("4:3", body["image_config"]!!.jsonObject["aspect_ratio"]!!.jsonPrimitive.content)
        assertEquals(listOf("image", "text"), body["modalities"]!!.jsonArray.map { it.jsonPrimitive.content })
        // One user message with two parts: the prompt text, then the photo as a base64 JPEG data
        // URL.
        val parts = body["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonArray
        assertEquals(AiPhotoEnhance.PROMPT, parts[0].jsonObject["text"]!!.jsonPrimitive.content)
        val url = parts[1].jsonObject["image_url"]!!.jsonObject["url"]!!.jsonPrimitive.content
        assertContentEquals(jpeg, Base64.getDecoder().decode(url.removePrefix("data:image/jpeg;base64,")))
        assertEquals("9:16", AiPhotoEnhance.aspect(1080, 1920))
        assertEquals("1:1", AiPhotoEnhance.aspect(0, 5))

        // Minimal reply: the picture is a data URL in choices[0].message.images[0], and usage.cost
        // carries the price.
        fun reply(url: String) = """{"choices":[{"message":{"content":"","images":[{"image_url":{"url":"$url"}}]}}],"usage":{"cost":0.0391}}"""
        val back = reply("data:image/png;base64," + Base64.getEncoder().encodeToString(jpeg))
        assertContentEquals(jpeg, AiPhotoEnhance.imageFrom(back))
        assertEquals(0.0391, AiPhotoEnhance.costOf(back))
        // A missing usage block and unparseable text both give null instead of an exception.
        assertNull(AiPhotoEnhance.costOf("""{"choices":[]}"""))
        assertNull(AiPhotoEnhance.costOf("garbage"))
        // Each reply must raise IOException whose message contains the paired phrase: an error
        // passes its own message through, then a reply without images, a remote URL, a refused
        // payload and a top-level array.
        for ((bad, why) in listOf(
            """{"error":{"message":"quota"}}""" to "quota",
            """{"choices":[{"message":{"content":"sorry"}}]}""" to "no picture",
            reply("https://x.example/a.png") to "not an inline",
            reply("data:image/png;base64,AAAA") to "empty",
            "[1]" to "not JSON",
        )) assertTrue(why in assertFailsWith<IOException> { AiPhotoEnhance.imageFrom(bad) }.message!!, why)
    }
}

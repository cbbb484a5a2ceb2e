/*
 * Draws a synthetic BACS status page and cuts two overlapping screenshots from it. In each PNG it
 * embeds a tEXt chunk holding the JSON reply for that screenshot. The test saves a visit whose
 * unit expects 12 batteries and starts the Python OpenRouter stub on a free port. It then runs
 * pmtool generex-read in a child JVM aimed at the stub. The checks cover the printed table, the
 * sums and the review message, a values-1.png equal to the page's table region pixel for pixel,
 * and a review.json holding both reads. Positions in each reply are fractions of that screenshot's
 * width and height, so shot() recomputes them for every crop.
 */
package com.rentania.upspm.desktop

import com.rentania.upspm.core.generex.GenerexScreens
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.ServerSocket
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir

/** `pmtool generex-read` on two scrolled screenshots of one BACS page, through the OpenRouter stand-in. */
class GenerexReadTest {

    @TempDir
    lateinit var dir: Path

    // The page: a green "String 1" bar at y 70, column heads, ten rows 22 px apart from y 118.
    private val left = 40
    private val right = 440
    /**
     * Row n's top is row0 + (n - 1) * pitch, so row 10 starts at 316 and the last line is at 338.
     */
    private val row0 = 118
    private val pitch = 22
    private val volts = listOf("13.61", "13.58", "13.64", "13.60", "13.59", "13.62", "13.63", "13.57", "13.60", "13.66")

    /**
     * Temperature grows 0.3 and Ri 0.05 per row, so row 10 gives 78.7 and 3.55, the figures the
     * printed table must show. Locale.US keeps a decimal point.
     */
    private fun cells(n: Int) = listOf("$n", volts[n - 1], "%.1f".format(Locale.US, 76.0 + (n - 1) * 0.3),
        "%.2f".format(Locale.US, 3.10 + (n - 1) * 0.05), "100")

    private fun page(): BufferedImage {
        val img = BufferedImage(900, 460, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        // Text is drawn when the machine has fonts; the cropping goes by the bars and lines.
        fun text(s: String, x: Int, y: Int) = runCatching { g.drawString(s, x, y) }
        runCatching { g.font = Font("SansSerif", Font.PLAIN, 12) }
        g.color = Color.WHITE; g.fillRect(0, 0, 900, 460)
        g.color = Color.DARK_GRAY; text("UPS 1  -  BACS Battery Status", left, 36)
        // The green bar covers y 70 to 94, and the grey heading band below it covers 94 to 118.
        g.color = Color(0x3c, 0xb3, 0x4a); g.fillRect(left, 70, right - left, 24)
        g.color = Color.WHITE; text("String 1", left + 8, 87)
        g.color = Color(0xee, 0xee, 0xee); g.fillRect(left, 94, right - left, 24)
        val cx = listOf(left, left + 50, left + 130, left + 220, left + 310)
        g.color = Color.BLACK
        listOf("No.", "Voltage", "Temp \u00b0F", "Ri m\u03a9", "Charge").forEachIndexed { i, h -> text(h, cx[i] + 6, 110) }
        for (n in 1..10) {
            val y = row0 + (n - 1) * pitch
            // Odd rows are white and even rows pale blue, each 22 px high.
            g.color = if (n % 2 == 1) Color.WHITE else Color(0xf4, 0xf7, 0xfb); g.fillRect(left, y, right - left, pitch)
            g.color = Color.BLACK; cells(n).forEachIndexed { i, c -> text(c, cx[i] + 6, y + 15) }
            g.color = Color(0x40, 0xc0, 0x40); g.fillOval(left + 30, y + 7, 8, 8)
        }
        g.color = Color(0xb0, 0xb0, 0xb0)
        // Eleven horizontal lines, from y 118 to 338, close every row.
        for (n in 0..10) g.drawLine(left, row0 + n * pitch, right - 1, row0 + n * pitch)
        (cx + (right - 1)).forEach { g.drawLine(it, 94, it, row0 + 10 * pitch) }
        // The sum line sits 20 px below the last table line, at y 358.
        g.color = Color.BLACK; text("\u03a3 Voltage: 136.10 V    Target: 13.62 V", left + 6, row0 + 10 * pitch + 20)
        // The information table on the right.
        g.color = Color(0xe8, 0xee, 0xf6); g.fillRect(480, 70, 380, 132)
        g.color = Color(0xb0, 0xb0, 0xb0); g.drawRect(480, 70, 379, 132)
        for (i in 1..5) g.drawLine(480, 70 + i * 22, 859, 70 + i * 22)
        g.color = Color.BLACK
        // Labels and values are drawn in INFO's insertion order.
        INFO.entries.forEachIndexed { i, (k, v) -> text("$k:", 488, 85 + i * 22); text(v, 680, 85 + i * 22) }
        g.dispose()
        return img
    }

    /**
     * Fractions go into the reply with four decimals and a point separator.
     */
    private fun f(d: Double) = "%.4f".format(Locale.US, d)

    /** The page from [top] to [bottom] as a screenshot whose PNG comment holds the reply the stand-in gives. */
    private fun shot(page: BufferedImage, top: Int, bottom: Int, name: String): File {
        // For the two crops used here, h is 330 (top 0) and 230 (top 230).
        val h = bottom - top
        // Example for top 230: row 5 spans -24 to -2 and is skipped, row 6 spans -2 to 20 and is
        // partial, and rows 7 to 10 are whole. For top 0, row 10 spans 316 to 338 past h 330 and
        // is partial.
        val rows = (1..10).mapNotNull { n ->
            val y0 = row0 + (n - 1) * pitch - top
            val y1 = y0 + pitch
            if (y1 <= 0 || y0 >= h) return@mapNotNull null
            val c = cells(n)
            """{"no":$n,"volts":"${c[1]}","temp":"${c[2]}","ri":"${c[3]}","charge":"100","y0":${f(maxOf(0, y0) / h.toDouble())},""" +
                """"y1":${f(minOf(h, y1) / h.toDouble())},"complete":${y0 >= 0 && y1 <= h}}"""
        }
        // Sums are given only when the crop reaches 25 px below the last line (363): true for
        // bottom 460, false for bottom 330.
        val sum = row0 + 10 * pitch + 25 <= bottom
        // For top 230, the bar top clamps to 0 and the bottom is (338 - 230) / 230 ≈ 0.4696.
        val box = listOf(left / 900.0, maxOf(0, 70 - top) / h.toDouble(), right / 900.0, minOf(h, row0 + 10 * pitch - top) / h.toDouble())
        // Only the first screenshot, which starts at the page top, carries the info table and its
        // box; the second sends an empty map and a null box.
        val info = if (top == 0) """"info":${Json.encodeToString(INFO)},"infoBox":[${f(480 / 900.0)},${f(70.0 / h)},${f(860 / 900.0)},${f(202.0 / h)}],""" +
            """"infoComplete":true,"lines":[{"text":"Battery OK","dot":"green"}],""" else """"info":{},"infoBox":null,"""
        val reply = """{"page":"UPS 1","strings":[{"label":"String 1","box":[${box.joinToString(",") { f(it) }}],"tempUnit":"F",""" +
            """"sumVoltage":"${if (sum) "136.10" else ""}","targetVoltage":"${if (sum) "13.62" else ""}","barColor":"green","unsure":[],""" +
            """"rows":[${rows.joinToString(",")}]}],$info"overlays":[],"notes":""}"""
        val png = ByteArrayOutputStream().also { ImageIO.write(page.getSubimage(0, top, 900, h), "png", it) }.toByteArray()
        // A tEXt payload is the keyword, a NUL byte and the text, all in ISO-8859-1 as PNG text
        // chunks use.
        val text = "Comment\u0000json=$reply".toByteArray(Charsets.ISO_8859_1)
        // A chunk is a big-endian length, the type, the data, and a CRC32 over type plus data.
        val chunk = ByteArrayOutputStream().also { b ->
            DataOutputStream(b).apply {
                writeInt(text.size); writeBytes("tEXt"); write(text)
                writeInt(CRC32().apply { update("tEXt".toByteArray()); update(text) }.value.toInt())
            }
        }.toByteArray()
        // The text chunk goes right after the 33 bytes of signature and header.
        return File(dir.toFile(), name).apply { writeBytes(png.copyOfRange(0, 33) + chunk + png.copyOfRange(33, png.size)) }
    }

    @Test
    fun `generex-read merges two scrolled screenshots, checks them against the unit and crops the tables`() {
        val data = File(dir.toFile(), "data")
        // The unit records one string of 12 jars while the page shows 10, which is what the review
        // check must flag.
        FileStore(data).saveVisit(Visit(id = "v-1", unitId = "u-1", startedAt = "2026-12-01T09:00",
            unit = UpsUnit("u-1", nickname = "UPS1", battery = BatterySystem(strings = 1, jarsPerString = 12))))
        val page = page()
        // Rows 1-9 whole and the info table; then scrolled down: rows 7-10 whole and the sums.
        val shots = listOf(shot(page, 0, 330, "a.png"), shot(page, 230, 460, "b.png"))
        // Binding port 0 and closing it finds a free port for the stub.
        val port = ServerSocket(0).use { it.localPort }
        // The relative script path requires the module folder as the working directory; the stub's
        // stderr is discarded.
        val stub = ProcessBuilder("python3", "../stubs/openrouter/openrouter_stub.py", "--port", "$port")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = File(dir.toFile(), "out")
        try {
            // Blocks until the stub prints its first line, so pmtool does not start before the
            // stub has written it.
            stub.inputStream.bufferedReader().readLine()
            val pb = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
                "com.rentania.upspm.desktop.MainKt", "--data", data.path, "generex-read", shots[0].path, shots[1].path,
                "--unit", "UPS1", "--out", out.path).redirectErrorStream(true)
            // The API key and URL send pmtool's chat requests to the stub.
            pb.environment()["OPENROUTER_API_KEY"] = "test-key"
            pb.environment()["PMTOOL_OPENROUTER_URL"] = "http://127.0.0.1:$port/api/v1/chat/completions"
            val p = pb.start()
            // Output is read to the end before waiting, so a full pipe cannot stall the child.
            val text = p.inputStream.bufferedReader().readText()
            assertTrue(p.waitFor(60, TimeUnit.SECONDS))
            assertEquals(0, p.exitValue(), text)
            assertTrue("expecting 12 batteries" in text, text)
            assertTrue("String 1  (10 batteries)" in text && "  10    13.66     78.7     3.55    100" in text, text)
            assertTrue("\u03a3 Voltage 136.10 V, target 13.62 V" in text && "  Number of Blocks: 10" in text, text)
            assertTrue("Checks: needs review\n  [review] the unit has 12 batteries on record but 10 were read." in text, text)
            assertTrue("Picture:" !in text && "1 values picture(s) and info.png" in text, text)
        } finally {
            stub.destroy()
        }
        // The table is stitched from both screenshots pixel for pixel: the page from the bar to the last line.
        val values = ImageIO.read(File(out, "values-1.png"))
        // The expected crop runs from x 39 with width 402 and from y 69 with height 271 (338 + 2 -
        // 69): the bar and every grid line plus one pixel around.
        val want = page.getSubimage(left - 1, 69, right - left + 2, row0 + 10 * pitch + 2 - 69)
        assertEquals(want.width to want.height, values.width to values.height)
        assertTrue((0 until want.height).all { y -> (0 until want.width).all { x -> values.getRGB(x, y) == want.getRGB(x, y) } })
        assertTrue(ImageIO.read(File(out, "info.png")).width >= 900)
        val review = Json { ignoreUnknownKeys = true }.decodeFromString(GenerexScreens.Review.serializer(), File(out, "review.json").readText())
        // Each of the two screenshots was read once.
        assertEquals(listOf(1, 1), review.reads.map { it.size })
        // After merging the overlap (rows 6 to 9 appear in both), each row number from 1 to 10
        // appears once.
        assertEquals((1..10).toList(), review.page.strings.single().rows.map { it.no })
    }

    private companion object {
        /**
         * linkedMapOf keeps the insertion order for both the drawn rows and the JSON sent as
         * "info".
         */
        val INFO = linkedMapOf("Number of Blocks" to "10", "Number of Strings" to "1", "Manufacturer" to "CSB",
            "Type" to "HRL12540W", "Capacity" to "9 Ah", "Installation Date" to "2022-03-14")
    }
}

package com.rentania.upspm.core.report

import com.rentania.upspm.core.generex.BacsImage
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Visit
import java.io.File
import java.util.Base64

/**
 * The Generex Capture section of the report: the table readings, the info screen, the header fields
 * and the photos that duplicate a capture screenshot.
 *
 * When the visit has no BACS values, the raw capture screenshots are printed instead.
 */
object GenerexSection {

    /** A Generex capture screenshot with its pixel size and MIME type. */
    class Picture(val path: String, val bytes: ByteArray, val width: Int, val height: Int, val mime: String)

    /** The screenshots of one Generex capture, with the info screen kept apart from the table readings. */
    class Pictures(val tables: List<Picture>, val info: Picture?)

    // Size limits in inches for a table screenshot.
    const val VALUES_MAX_WIDTH_IN = 7.24
    const val VALUES_MAX_HEIGHT_IN = 8.5

    // Size limits in inches for the info screen.
    const val INFO_MAX_WIDTH_IN = 6.67
    const val INFO_MAX_HEIGHT_IN = 3.5

    /**
     * Assemble everything the Generex Capture section needs, or null when there is nothing to print.
     *
     * Uses the BACS values when they were entered, otherwise the capture screenshots.
     */
    fun load(dir: File, visit: Visit): ReportGenerator.GenerexImages? {
        // With BACS values the screenshots are not printed, but matching photos are still
        // collected so they can be left out.
        BacsTable.of(visit)?.let { return ReportGenerator.GenerexImages(tables = emptyList(), info = null, bacs = it, samePhotos = samePhotos(dir, visit)) }
        val pics = pictures(dir, visit) ?: return null
        val tables = pics.tables.map { it.load() }
        return ReportGenerator.GenerexImages(
            tables = tables,
            info = pics.info?.load(),
            samePhotos = samePhotos(dir, visit),
        )
    }

    /**
     * The same captures as [load], as self-contained `data:` URI figures for the Ohmee report;
     * empty when BACS values were entered.
     */
    fun figures(dir: File, visit: Visit): List<OhmeeReport.Figure> {
        if (BacsTable.of(visit) != null) return emptyList()
        val pics = pictures(dir, visit) ?: return emptyList()
        return pics.tables.map { it.figure() } + listOfNotNull(pics.info?.figure(info = true))
    }

    /** The table screenshots and info screen of the capture, duplicates dropped; null when nothing can be read. */
    internal fun pictures(dir: File, visit: Visit): Pictures? {
        val capture = visit.generexCapture
        // Identical screenshots are kept once.
        val tables = capture.tables.mapNotNull { picture(dir, it) }.distinctBy { it.bytes.contentHashCode() to it.bytes.size }
        if (tables.isNotEmpty()) {
            return Pictures(tables = tables, info = capture.info.takeIf { it.isNotBlank() }?.let { picture(dir, it) })
        }
        // Without table readings, fall back to a single capture screenshot,
        // preferring PNG, then the last one saved.
        val screen = capture.shots
            .mapIndexedNotNull { index, name -> picture(dir, name)?.let { index to it } }
            .maxWithOrNull(compareBy<Pair<Int, Picture>> { it.second.mime == "image/png" }.thenBy { it.first })
            ?.second
        return screen?.let { Pictures(tables = listOf(it), info = null) }
    }

    private fun picture(dir: File, path: String): Picture? {
        val file = File(dir, path).takeIf { it.isFile } ?: return null
        val bytes = file.readBytes()
        BacsImage.pngSize(bytes)?.let { (w, h) -> return Picture(path, bytes, w, h, "image/png") }
        val (w, h) = jpegSize(bytes) ?: return null
        return Picture(path, bytes, w, h, "image/jpeg")
    }

    private fun Picture.load() = ReportGenerator.ReportImage(bytes, width, height, mime)

    private fun Picture.figure(info: Boolean = false) = OhmeeReport.Figure(
        dataUri = "data:$mime;base64,${Base64.getEncoder().encodeToString(bytes)}",
        width = width,
        height = height,
        info = info,
    )

    // Reads the pixel size from the first JPEG frame header without decoding the image.
    internal fun jpegSize(b: ByteArray): Pair<Int, Int>? {
        // Only data starting with the JPEG start-of-image marker FF D8 is parsed; anything else
        // yields null, so a file that is neither PNG nor JPEG is skipped.
        if (b.size < 4 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) return null
        var i = 2
        // The bound keeps every read up to i + 8 inside the array, which is the last byte of the
        // width in a frame header.
        while (i + 9 < b.size) {
            if (b[i] != 0xFF.toByte()) { i++; continue }
            val marker = b[i + 1].toInt() and 0xFF
            if (marker == 0xFF) { i++; continue }          // fill bytes between segments
            // SOI, TEM and the RST0–RST7 markers stand alone with no length field, so only the two
            // marker bytes are skipped.
            if (marker == 0xD8 || marker == 0x01 || marker in 0xD0..0xD7) { i += 2; continue }
            // C4, C8 and CC share the C0–CF range but are not frame headers, so they are skipped
            // like any other segment.
            if (marker in 0xC0..0xCF && marker !in intArrayOf(0xC4, 0xC8, 0xCC)) {
                // SOF frame header: segment length, precision, height, width.
                return jpegSizeU16(b, i + 7) to jpegSizeU16(b, i + 5)
            }
            if (marker == 0xD9 || marker == 0xDA) return null // end of image / scan data without a frame
            // The segment length counts its own two bytes but not the marker, hence the extra 2.
            i += 2 + jpegSizeU16(b, i + 2)
        }
        return null
    }

    private fun jpegSizeU16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    /** Ids of the visit photos that are byte-for-byte identical to a Generex capture screenshot. */
    fun samePhotos(dir: File, visit: Visit): Set<String> {
        // Sizes first, so the bytes are read only for photos that are not ruled out at once.
        val shots = visit.generexCapture.shots.mapNotNull { File(dir, it).takeIf(File::isFile) }
        if (shots.isEmpty()) return emptySet()
        // Files with equal length are grouped, so a photo is compared byte-for-byte only against
        // shots of its exact size.
        val bySize = shots.groupBy { it.length() }
        return visit.photos.mapNotNull { photo ->
            val file = FileStore.photoFile(dir, photo.file)
            if (file == null || !file.isFile) return@mapNotNull null
            val candidates = bySize[file.length()] ?: return@mapNotNull null
            val bytes = file.readBytes()
            // Each candidate shot is read again for every photo of matching size.
            if (candidates.any { it.readBytes().contentEquals(bytes) }) photo.id else null
        }.toSet()
    }

    /**
     * [samePhotos] for the Ohmee report: empty for positive jobs and when the section has neither
     * BACS values nor figures.
     */
    fun ohmeeSamePhotos(dir: File, visit: Visit, figures: List<OhmeeReport.Figure>): Set<String> =
        if (JobType.forReport(visit).positive) emptySet()
        else if (BacsTable.of(visit) != null || figures.isNotEmpty()) samePhotos(dir, visit) else emptySet()

    /** Header-cell label (lowercase, single-spaced) to network field key. */
    val HEADER_LABELS: Map<String, String> = linkedMapOf(
        "generex sn" to "generex_sn",
        "generex serial" to "generex_sn",
        "generex ip" to "generex_ip",
        "gen gateway" to "generex_gateway",
        "generex gateway" to "generex_gateway",
        "gen subnet" to "generex_subnet",
        "generex subnet" to "generex_subnet",
        "generex mask" to "generex_subnet",
        "rmti ip" to "rmti_ip",
        "rmti mac" to "rmti_mac",
        "rmti gateway" to "rmti_gateway",
        "rmti subnet" to "rmti_subnet",
        "rmti mask" to "rmti_subnet",
    )

    /** The Word XML for the section: the BACS table when values were entered, otherwise the table screenshots and the info screen. */
    internal fun paragraphs(pics: Appendix, g: ReportGenerator.GenerexImages): String {
        val sb = StringBuilder()
        val bacs = g.bacs
        if (bacs != null) {
            // Pixel sizes are converted to inches at 96 px per inch.
            sb.append(BacsTable.word(bacs) { key, widthPx, heightPx, down, png -> pics.inlinePicture(key, widthPx / 96.0, heightPx / 96.0, down, png) })
        } else {
            sb.append("<w:p><w:pPr><w:spacing w:before=\"120\"/></w:pPr></w:p>")
            // The last table screenshot shares its page with the info screen when at least
            // 6 inches remain for it.
            val infoHeight = g.info?.let {
                val w = it.widthPx / 96.0
                val h = it.heightPx / 96.0
                // The scale is capped at 1.5. For example, a 640×240 px info screen is 6.67×2.5
                // in; min(1.0, 1.4, 1.5) = 1, so it is 2.5 in high.
                h * minOf(INFO_MAX_WIDTH_IN / w, INFO_MAX_HEIGHT_IN / h, 1.5)
            } ?: 0.0
            // Continuing that example, 8.5 − 2.5 − 0.2 = 5.8 in is under 6, so the last table
            // keeps its full page height.
            val lastHeight = VALUES_MAX_HEIGHT_IN - infoHeight - 0.2
            g.tables.forEachIndexed { i, image ->
                val last = i == g.tables.lastIndex
                val maxHeight = if (last && g.info != null && lastHeight >= 6.0) lastHeight else VALUES_MAX_HEIGHT_IN
                sb.append(pics.imageParagraph(image, VALUES_MAX_WIDTH_IN, maxHeight, 2.0))
            }
            g.info?.let { sb.append(pics.imageParagraph(it, INFO_MAX_WIDTH_IN, INFO_MAX_HEIGHT_IN, 1.5)) }
        }
        return sb.toString()
    }

    /**
     * Fill the header table's network cells from [network].
     *
     * The value goes in the cell to the right of a known label, in the label's own run formatting,
     * and only when that cell has no text yet.
     */
    fun fillHeader(xml: String, network: Map<String, String>): String {
        // An empty map also counts as all blank, and the XML is returned unchanged.
        if (network.values.all { it.isBlank() }) return xml
        // The header is the first table, up to the first </w:tbl>.
        val end = xml.indexOf("</w:tbl>").takeIf { it >= 0 } ?: return xml
        val header = xml.substring(0, end).replace(ROW) rowLoop@{ row ->
            val cells = CELL.findAll(row.value).toList()
            // A label needs a value cell to its right.
            if (cells.size < 2) return@rowLoop row.value
            var out = row.value
            // Right to left, so the replacement indices below stay valid.
            for (i in cells.size - 2 downTo 0) {
                val label = CELL_TEXT.findAll(cells[i].value).joinToString("") { it.groupValues[1] }.trim().lowercase()
                // Runs of whitespace inside the label collapse to one space, so "Generex  IP"
                // split across runs still matches.
                val key = HEADER_LABELS[label.replace(Regex("\\s+"), " ")] ?: continue
                val value = network[key]?.trim()?.takeIf(String::isNotBlank) ?: continue
                val target = cells[i + 1]
                // A value cell that already holds any non-blank text is left alone, so existing
                // entries are never overwritten.
                if (CELL_TEXT.findAll(target.value).any { it.groupValues[1].isNotBlank() }) continue
                // The run is inserted before the first paragraph end in the cell; a cell without a
                // paragraph is skipped.
                val paragraphEnd = target.value.indexOf("</w:p>").takeIf { it >= 0 } ?: continue
                // If the label's first run has no properties, the value is written with default
                // formatting.
                val runProps = RUN_PROPS.find(cells[i].value)?.groupValues?.get(1) ?: ""
                val run = "<w:r>$runProps<w:t xml:space=\"preserve\">${Xml.wordText(value)}</w:t></w:r>"
                val filled = target.value.substring(0, paragraphEnd) + run + target.value.substring(paragraphEnd)
                // range.last is inclusive, hence the + 1.
                out = out.substring(0, target.range.first) + filled + out.substring(target.range.last + 1)
            }
            out
        }
        // Only the first table is rewritten; everything from its closing tag onward is copied
        // unchanged.
        return header + xml.substring(end)
    }

    /**
     * "[ >]" matches w:tr with or without attributes, but not longer tags such as w:trPr.
     */
    private val ROW = Regex("<w:tr[ >].*?</w:tr>", RegexOption.DOT_MATCHES_ALL)
    /**
     * Only cells opened as a bare <w:tc> are matched; a cell tag with attributes is not seen.
     */
    private val CELL = Regex("<w:tc>.*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
    /**
     * Matches w:t with or without attributes such as xml:space, but not longer tags such as w:tab.
     */
    private val CELL_TEXT = Regex("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>")
    private val RUN_PROPS = Regex("<w:r>\\s*(<w:rPr>.*?</w:rPr>)", RegexOption.DOT_MATCHES_ALL)
}

package com.rentania.upspm.core.generex

import com.rentania.upspm.core.ai.OpenRouter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Reads one Generex BACS screenshot through the vision model: the battery string grids
 * with their rows and where they sit on the picture, the information table, the status
 * lines and whatever covers the page.
 *
 * The whole screenshot is read first. A string whose rows come out smaller than
 * [BacsCheck.LEGIBLE_ROW_PX] is then cropped, enlarged and read again in tiles, and the
 * enlarged reading wins; rows the two readings disagree on are marked unsure.
 */
object BacsReader {

    /** A screenshot: the file's bytes as sent to the model, their MIME type, and its pixels. */
    class Shot(val bytes: ByteArray, val mime: String, val image: ArgbImage)

    /** Row pitch, in enlarged pixels, a tile is scaled up to. */
    private const val TARGET_PITCH_PX = 28

    /** Largest enlargement of a string's crop. */
    private const val MAX_SCALE = 4.0

    /** Tallest tile sent to the model, in enlarged pixels. */
    private const val TILE_MAX_PX = 1600

    /**
     * isLenient lets parseToJsonElement accept unquoted keys and strings in the model's reply.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * The key a string label is matched by across screenshots: lowercase letters and
     * digits only, numbers without leading zeros, so "String 01:" and "STRING 1" agree.
     */
    fun label(raw: String): String =
        raw.lowercase().filter { it.isLetterOrDigit() }.replace(Regex("(?<![0-9])0+(?=[0-9])"), "")

    /**
     * The string's row pitch in pixels of an image [imgHeight] high: the median spacing of
     * consecutive rows' tops, else the median row height, else the box height over the
     * rows plus the header; 0 when nothing tells.
     */
    fun pitchPx(s: BacsStringRead, imgHeight: Int): Int {
        val placed = s.rows.filter { it.y0 != null && it.y1 != null && it.y1 > it.y0 }.sortedBy { it.no }
        // Only rows numbered one apart give a step, so a missing row does not count as a double
        // step. Tops 0.23 and 0.25 on a 1000 px image give 20 px.
        val steps = placed.zipWithNext().filter { (a, b) -> b.no == a.no + 1 }
            .map { (a, b) -> (b.y0!! - a.y0!!) * imgHeight }.filter { it > 0 }.sorted()
        // For an even count this takes the upper of the two middle values.
        if (steps.isNotEmpty()) return steps[steps.size / 2].roundToInt()
        val heights = placed.map { (it.y1!! - it.y0!!) * imgHeight }.sorted()
        if (heights.isNotEmpty()) return heights[heights.size / 2].roundToInt()
        val box = s.box ?: return 0
        if (s.rows.isEmpty()) return 0
        // One extra row is allowed for the header bar. A box from 0.20 to 0.95 on 1000 px with 40
        // rows gives 750 / 41, about 18 px.
        return ((box.y1 - box.y0) * imgHeight / (s.rows.size + 1)).roundToInt()
    }

    /** Read [shot] with [model] at reasoning [effort]; see the class comment for the passes. */
    fun read(client: OpenRouter, shot: Shot, model: String, effort: String): BacsShotRead {
        val started = System.currentTimeMillis()
        val costs = ArrayList<Double>()
        fun ask(prompt: String, bytes: ByteArray, mime: String, parse: (String) -> JsonObject): JsonObject {
            val messages = listOf(OpenRouter.Message("user", prompt, bytes, mime))
            val first = client.chat(model, messages, maxTokens = 24000, effort = effort)
            // lastUsage is read right after each call, so a retry's cost is added rather than
            // replacing the first.
            client.lastUsage?.costUsd?.let { costs.add(it) }
            // Only a reply that fails to parse is retried, and only once. A second failure, or any
            // error from chat itself, propagates.
            return try {
                parse(first)
            } catch (e: IllegalArgumentException) {
                // A reply that is not JSON is asked once more, with more room and effort.
                val again = client.chat(model, messages, maxTokens = 32000, effort = "medium")
                client.lastUsage?.costUsd?.let { costs.add(it) }
                parse(again)
            }
        }

        val img = shot.image
        // A failed whole-screenshot read is not caught here; read fails with it.
        val whole = parseShot(ask(PROMPT, shot.bytes, shot.mime, ::root))
        var passes = 1
        val pitches = HashMap<String, Int>()
        val strings = whole.strings.map { s ->
            val pitch = pitchPx(s, img.height)
            pitches[s.label] = pitch
            val box = s.box
            // A pitch of 0 means the size is unknown, so the string is not enlarged. Neither is
            // one with no box or no rows.
            if (box == null || pitch !in 1 until BacsCheck.LEGIBLE_ROW_PX || s.rows.isEmpty()) return@map s
            // The count is 2 as soon as an enlargement is tried, even if it fails or reads
            // nothing.
            passes = 2
            // The enlarged read only refines the first one: when it fails, the first reading stands
            // (the checks still warn that the figures are small).
            try {
                enlarged(s, img, box, pitch) { png -> ask(tilePrompt(s), png, "image/png", ::root) }
            } catch (e: java.io.IOException) {
                s
            } catch (e: IllegalArgumentException) {
                s
            }
        }
        return whole.copy(
            strings = strings,
            rowPitchPx = pitches.values.filter { it > 0 }.minOrNull() ?: 0,
            passes = passes,
            millis = System.currentTimeMillis() - started,
            costUsd = if (costs.isEmpty()) null else costs.sum(),
        )
    }

    /**
     * Read the string again from its crop, scaled up so a row is about [TARGET_PITCH_PX]
     * high and cut into tiles of at most [TILE_MAX_PX] that overlap by two rows. Rows the
     * tiles read replace the first reading's; a row whose figures changed is unsure.
     */
    private fun enlarged(
        s: BacsStringRead, img: ArgbImage, box: NormBox, pitch: Int,
        ask: (ByteArray) -> JsonObject,
    ): BacsStringRead {
        val px = box.toPx(img.width, img.height)
        // The crop is padded by one row pitch on every side so rows at the box edge are not cut,
        // then clamped to the image.
        val crop = PxRect(px.left - pitch, px.top - pitch, px.right + pitch, px.bottom + pitch).clampTo(img.width, img.height)
        if (crop.isEmpty) return s
        // Pitch 10 gives ceil(2.8) = 3, so rows about 30 px high. Pitch 5 gives 6, capped at 4, so
        // rows about 20 px high.
        val factor = ceil(TARGET_PITCH_PX.toDouble() / pitch).coerceIn(1.0, MAX_SCALE)
        val big = BacsImage.scale(BacsImage.crop(img, crop), factor)
        // Two rows in enlarged pixels: pitch 10 at factor 3 gives 60.
        val overlap = (2 * pitch * factor).roundToInt()
        val tops = ArrayList<Int>()
        var t = 0
        // Tiles begin every TILE_MAX_PX - overlap pixels until one reaches the bottom. A 4000 px
        // crop with overlap 60 gives tops 0, 1540 and 3080. This only advances while overlap stays
        // below TILE_MAX_PX.
        while (true) {
            tops.add(t)
            if (t + TILE_MAX_PX >= big.height) break
            t += TILE_MAX_PX - overlap
        }
        val rows = LinkedHashMap<Int, BacsRow>()
        var sum = ""
        var target = ""
        for (top in tops) {
            // The last tile may be shorter than TILE_MAX_PX, which is why [back] uses tile.height.
            val tile = BacsImage.crop(big, PxRect(0, top, big.width, minOf(big.height, top + TILE_MAX_PX)))
            val o = ask(BacsImage.png(tile))
            // Tile fractions back to fractions of the whole screenshot.
            fun back(y: Double?): Double? = y?.let { ((top + it * tile.height) / factor + crop.top) / img.height }
            for (r in rowsOf(o["rows"])) {
                val placed = r.copy(y0 = back(r.y0), y1 = back(r.y1))
                val prev = rows[r.no]
                // Where two tiles overlap, a whole row beats a cut one.
                if (prev == null || (!prev.complete && placed.complete)) rows[r.no] = placed
            }
            // The first tile that shows a sum or target supplies it.
            sum = sum.ifBlank { str(o["sumVoltage"]) }
            target = target.ifBlank { str(o["targetVoltage"]) }
        }
        // When the tiles give no rows, the first reading stands unmarked, though passes still says
        // 2.
        if (rows.isEmpty()) return s
        val before = s.rows.associateBy { it.no }
        val unsure = (s.unsure + rows.values.filter { r ->
            val b = before[r.no] ?: return@filter false
            listOf(b.volts to r.volts, b.temp to r.temp, b.ri to r.ri, b.charge to r.charge)
                .any { (x, y) -> x.isNotBlank() && y.isNotBlank() && x.trim() != y.trim() }
        }.map { it.no }).distinct().sorted()
        // Rows only the first reading saw stay as they were.
        val merged = (rows.values.map { r ->
            val b = before[r.no]
            // The first reading's look is kept when the tile described none.
            if (b == null) r else r.copy(look = if (r.look.isEmpty) b.look else r.look)
        } + s.rows.filter { it.no !in rows }).sortedBy { it.no }
        return s.copy(
            rows = merged,
            sumVoltage = sum.ifBlank { s.sumVoltage },
            targetVoltage = target.ifBlank { s.targetVoltage },
            enlarged = true,
            unsure = unsure,
        )
    }

    /** The reply as a JSON object; IllegalArgumentException when it is not one. */
    private fun root(raw: String): JsonObject {
        val text = OpenRouter.unfence(raw)
        // A parse error or a top-level value that is not an object both become
        // IllegalArgumentException, the one failure ask retries on.
        return runCatching { json.parseToJsonElement(text) as JsonObject }.getOrElse {
            throw IllegalArgumentException("Model did not return JSON: ${raw.take(200)}")
        }
    }

    /** The whole-screenshot reply, in the shape [PROMPT] asks for. */
    internal fun parseShot(o: JsonObject): BacsShotRead {
        val strings = (o["strings"] as? JsonArray).orEmpty().mapNotNull { el ->
            val s = el as? JsonObject ?: return@mapNotNull null
            // A string without a label is dropped, since merging matches strings by label.
            val label = str(s["label"]).ifBlank { return@mapNotNull null }
            BacsStringRead(
                label = label,
                rows = rowsOf(s["rows"]),
                sumVoltage = str(s["sumVoltage"]),
                targetVoltage = str(s["targetVoltage"]),
                box = box(s["box"]),
                tempUnit = str(s["tempUnit"]).uppercase().removePrefix("\u00b0").let { if (it.startsWith("C")) "C" else "F" },
                unsure = (s["unsure"] as? JsonArray).orEmpty().mapNotNull { num(it)?.toInt() }.distinct().sorted(),
                barColor = BacsColor.of(str(s["barColor"])),
            )
        }
        // A trailing colon is stripped from keys. Entries with a blank key or a blank value are
        // dropped.
        val info = (o["info"] as? JsonObject)?.entries?.mapNotNull { (k, v) ->
            val key = k.trim().trimEnd(':').trim()
            val value = str(v)
            if (key.isBlank() || value.isBlank()) null else key to value
        }?.toMap(LinkedHashMap()).orEmpty()
        val lines = (o["lines"] as? JsonArray).orEmpty().mapNotNull { el ->
            when (el) {
                is JsonObject -> str(el["text"]).takeIf { it.isNotBlank() }?.let { BacsLine(it, BacsColor.of(str(el["dot"]))) }
                is JsonPrimitive -> str(el).takeIf { it.isNotBlank() }?.let { BacsLine(it) }
                else -> null
            }
        }
        return BacsShotRead(
            strings = strings,
            info = info,
            infoBox = box(o["infoBox"]),
            infoComplete = bool(o["infoComplete"]) ?: true,
            overlays = (o["overlays"] as? JsonArray).orEmpty().mapNotNull { box(it) },
            page = str(o["page"]),
            lines = lines,
            notes = str(o["notes"]),
        )
    }

    /** Rows of a string as the model gave them; a row without a number is dropped. */
    private fun rowsOf(e: JsonElement?): List<BacsRow> =
        (e as? JsonArray).orEmpty().mapNotNull { el ->
            val r = el as? JsonObject ?: return@mapNotNull null
            // Fractional numbers are truncated by toInt.
            val no = num(r["no"])?.toInt() ?: return@mapNotNull null
            val y0 = num(r["y0"])
            val y1 = num(r["y1"])
            // Positions are kept only as a pair with y1 below y0 ruled out, then clamped to 0..1.
            val placed = y0 != null && y1 != null && y1 > y0
            BacsRow(
                no = no,
                volts = str(r["volts"]),
                temp = str(r["temp"]),
                ri = str(r["ri"]),
                charge = str(r["charge"]).removeSuffix("%").trim(),
                y0 = if (placed) y0!!.coerceIn(0.0, 1.0) else null,
                y1 = if (placed) y1!!.coerceIn(0.0, 1.0) else null,
                complete = bool(r["complete"]) ?: true,
                look = look(r["look"]),
            )
        }.distinctBy { it.no }

    private fun look(e: JsonElement?): BacsLook {
        val o = e as? JsonObject ?: return BacsLook()
        return BacsLook(
            status = BacsColor.of(str(o["status"])),
            red = (o["red"] as? JsonArray).orEmpty().map { str(it).lowercase() }
                .filter { it in setOf("volts", "temp", "ri", "charge") }.distinct(),
            eqLit = num(o["eqLit"])?.toInt(),
            eqBars = num(o["eqBars"])?.toInt(),
            eqActive = bool(o["eqActive"]),
            chargeColor = BacsColor.of(str(o["chargeColor"])),
        )
    }

    /** A box given as [x0, y0, x1, y1] or {"x0":…}; null when absent or without area. */
    private fun box(e: JsonElement?): NormBox? {
        val v = when (e) {
            is JsonArray -> e.map { num(it) }
            is JsonObject -> listOf("x0", "y0", "x1", "y1").map { num(e[it]) }
            else -> return null
        }
        // Exactly four numbers are needed. Swapped corners are put in order before clamping.
        if (v.size != 4 || v.any { it == null || it.isNaN() }) return null
        val (a, b, c, d) = v.map { it!! }
        val box = NormBox(minOf(a, c).coerceIn(0.0, 1.0), minOf(b, d).coerceIn(0.0, 1.0),
            maxOf(a, c).coerceIn(0.0, 1.0), maxOf(b, d).coerceIn(0.0, 1.0))
        // A box with no area after clamping is dropped, e.g. [1.2, 0, 1.5, 1] clamps both x to 1.
        return if (box.x1 > box.x0 && box.y1 > box.y0) box else null
    }

    private fun str(e: JsonElement?): String = when (e) {
        null, is JsonNull -> ""
        is JsonPrimitive -> e.content.trim()
        else -> ""
    }

    private fun num(e: JsonElement?): Double? = (e as? JsonPrimitive)?.let { p ->
        if (p is JsonNull) null else p.doubleOrNull ?: p.content.trim().toDoubleOrNull()
    }

    private fun bool(e: JsonElement?): Boolean? = (e as? JsonPrimitive)?.let { if (it is JsonNull) null else it.booleanOrNull }

    private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

    /** The prompt for a tile of one string's enlarged grid. */
    private fun tilePrompt(s: BacsStringRead): String =
        "This picture is an enlarged part of the values grid of the battery string \"${s.label}\" " +
            "on a Generex BACS battery monitoring page. Read every battery row that shows in it.\n" +
            ROW_RULES +
            "Reply with JSON only, no prose, in this shape:\n" +
            "{\"rows\":[{\"no\":1,\"volts\":\"13.62\",\"temp\":\"77.0\",\"ri\":\"3.25\",\"charge\":\"100\"," +
            "\"y0\":0.10,\"y1\":0.14,\"complete\":true,\"look\":{\"status\":\"green\",\"red\":[]," +
            "\"eqLit\":null,\"eqBars\":null,\"eqActive\":null,\"chargeColor\":\"\"}}]," +
            "\"sumVoltage\":\"\",\"targetVoltage\":\"\"}\n" +
            "y0 and y1 are fractions (0 to 1) of THIS picture's height. Give sumVoltage and " +
            "targetVoltage only when the picture shows them, else \"\"."

    /** What a row holds, shared by both prompts. */
    private const val ROW_RULES =
        "For each battery row: \"no\" is the battery (block) number; \"volts\", \"temp\", \"ri\" " +
            "(internal resistance in m\u03a9) and \"charge\" (percent, without the % sign) are copied " +
            "exactly as displayed, as text, keeping every decimal shown (\"13.60\", not \"13.6\"); " +
            "\"\" for a figure you cannot read. Never guess a digit. \"y0\" and \"y1\" are the top and " +
            "bottom of the row as fractions of the picture height. \"complete\" is false when the row " +
            "is cut off by the picture's edge or partly hidden. \"look\" describes how the row is drawn: " +
            "\"status\" is the colour of its status mark (green, yellow, orange, red, grey, blue or \"\"), " +
            "\"red\" lists the figures shown in red (any of \"volts\", \"temp\", \"ri\", \"charge\"), " +
            "\"eqBars\" and \"eqLit\" are the number of segments of the equalizing/charge bar and how " +
            "many are lit (null when there is no bar), \"eqActive\" whether equalizing is shown active, " +
            "\"chargeColor\" the colour of the charge bar.\n"

    /**
     * The whole-screenshot prompt. The reply shape is fixed; boxes are [x0, y0, x1, y1]
     * fractions of the screenshot's width and height, origin top left.
     */
    private val PROMPT =
        "You are reading a screenshot of a Generex BACS battery monitoring web page (battery status " +
            "of a UPS), taken by a service technician on a phone or computer. The page shows one or " +
            "more battery strings, each as a grid of rows, one row per battery (block): number, " +
            "voltage, temperature, internal resistance (Ri) and charge, headed by a coloured bar with " +
            "the string's name, and usually ending with the string's \u03a3 Voltage (sum) and target " +
            "voltage. There may also be an information table (Number of Blocks, Number of Strings, " +
            "Manufacturer, Type, Capacity, Installation Date, Location, Resistance min/max, Module " +
            "Type...) and status lines with a coloured dot.\n" +
            "Read every string the screenshot shows, from left to right. Give each string's \"label\" " +
            "as written on its header bar, \"box\" the values grid from the header bar to the last row " +
            "shown, \"tempUnit\" \"C\" or \"F\" as the column heading says, \"sumVoltage\" and " +
            "\"targetVoltage\" as displayed (\"\" when not on this screenshot), \"barColor\" the colour " +
            "of the header bar, and \"unsure\" the numbers of rows you could not read with confidence.\n" +
            ROW_RULES +
            "\"info\" holds the information table as shown (label without the colon : value as text), " +
            "\"infoBox\" its box (null when there is none), \"infoComplete\" false when the table runs " +
            "off the screenshot. \"lines\" are the status lines with the colour of their dot. " +
            "\"overlays\" are boxes of anything drawn over the page (a screenshot toolbar, a pop-up, a " +
            "keyboard). \"page\" is the device or unit name in the page header, \"\" if none.\n" +
            "All boxes are [x0, y0, x1, y1] as fractions (0 to 1) of the screenshot's width and " +
            "height, origin top left.\n\n" +
            "Reply with JSON only, no prose, in this shape:\n" +
            "{\"page\":\"UPS 1\",\"strings\":[{\"label\":\"String 1\",\"box\":[0.05,0.20,0.32,0.95]," +
            "\"tempUnit\":\"F\",\"sumVoltage\":\"544.80\",\"targetVoltage\":\"13.62\",\"barColor\":\"green\"," +
            "\"unsure\":[],\"rows\":[{\"no\":1,\"volts\":\"13.62\",\"temp\":\"77.0\",\"ri\":\"3.25\"," +
            "\"charge\":\"100\",\"y0\":0.23,\"y1\":0.25,\"complete\":true,\"look\":{\"status\":\"green\"," +
            "\"red\":[],\"eqLit\":null,\"eqBars\":null,\"eqActive\":null,\"chargeColor\":\"\"}}]}]," +
            "\"info\":{\"Number of Blocks\":\"40\",\"Number of Strings\":\"1\"}," +
            "\"infoBox\":[0.40,0.20,0.95,0.45],\"infoComplete\":true,\"overlays\":[]," +
            "\"lines\":[{\"text\":\"Battery OK\",\"dot\":\"green\"}],\"notes\":\"anything unreadable or ambiguous\"}"
}

package com.rentania.upspm.core.ai

import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.visit.BatteryTestRecord
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Turns a photo of a UPS front-panel display (or a meter) into parameter readings.
 * Builds the prompt, sends it with the photo to a vision model and parses the model's reply.
 */
object DisplayReader {

    /**
     * label is "" when the model gave none. Menu-coded readings carry the label read from the
     * screen.
     */
    data class Reading(val id: String, val value: String, val confidence: String, val label: String = "")

    /** One battery (cell, jar or block) read from a battery log photo. */
    data class JarRead(val string: String, val jar: Int, val impedanceMilliOhm: Double?, val voltage: Double?)

    data class Result(
        val readings: List<Reading>, val notes: String, val raw: String,
        val batteryTest: BatteryTestRecord? = null,
        val jars: List<JarRead> = emptyList(),
        val events: List<String> = emptyList(),
        /**
         * What the photo is, as the model reads it: "display" (a UPS display, meter or screen),
         * "nameplate" (the unit's rating label), "battery_cabinet" (batteries, cabinet or rack),
         * "ups_unit" (a front view of the whole cabinet), "infrared" (a thermal image),
         * "issue" (anything worth reporting), or "other" (the room or anything else).
         * Empty when the model did not say.
         */
        val kind: String = "",
    ) {
        /**
         * Only readings, the battery test, jars and events count. A result with just notes or a
         * kind is still empty.
         */
        val isEmpty: Boolean get() = readings.isEmpty() && batteryTest == null && jars.isEmpty() && events.isEmpty()
    }

    /** Id of a numbered menu item on menu-coded displays: item 501 -> m501. */
    private val menuId = Regex("""^m\d{3}$""")

    /**
     * [thirdIsTotal]: for split-phase layouts, whether the third column (_c) is the total
     * of both phases.
     */
    fun prompt(
        layoutKey: String,
        thirdIsTotal: Boolean = false,
        /** This unit is single-phase; see [singlePhaseOnA]. */
        singlePhase: Boolean = false,
    ): String {
        val fields = ParameterLayouts.fields(layoutKey, thirdIsTotal)
        val menuHint = if (ParameterLayouts.isMenuCoded(layoutKey))
            "\nThis display lists numbered menu items: each line is a three-digit item number, a label, " +
            "and a value. Map item 501 to id m501, item 213 to id m213, and so on, and include the label " +
            "you read in \"label\". Numbered items not in the list below are still wanted."
        else ""
        // Split-phase units: which id a per-phase or total reading goes under.
        val phaseNudge = if (!singlePhase && thirdIsTotal) "\n" +
            "This unit is split-phase (L1 and L2): ids ending _a are phase 1 (N-L1), _b phase 2 (N-L2), " +
            "and _c the TOTAL of both. Put a total or whole-unit reading (\"Total load\", the unit's " +
            "\"Output Power\") under the _c id, never under _a. A line-to-line voltage (L1-L2) is the " +
            "_vll_a id." else ""
        val single = singlePhaseNudge(singlePhase, thirdIsTotal)
        val photoSteers = "\n" +
            "Known field ids:\n" + fields.joinToString("\n") { f ->
                            val hint = if (f.hint.isNotBlank()) ", format like \"${f.hint.replace(Regex("[0-9]"), "#")}\"" else ""
                            "- ${f.id}: ${f.label} (${f.group})$hint"
                        } + "\n\n" +
            "If the screen is an EVENT LOG or alarm history (lines of time, date and an event such " +
            "as \"UA801: I/P VOLT. OUT RNG.\", \"ASYNCHRONOUS\", \"ON BATTERY\", \"BATTERY TEST\"), " +
            "do not force those lines into the field ids. Instead fill \"events\" with one entry per " +
            "line ({\"when\":\"04/30/26 21:08\",\"text\":\"UA801: I/P VOLT. OUT RNG.\"}, newest first " +
            "as shown) and add one reading with id \"event\" whose value is a one-sentence summary for " +
            "the report, in past tense, naming the kinds of event and the dates they occurred, e.g. " +
            "\"Input and bypass voltage out-of-range events on 04/16/26 and 04/30/26 with an " +
            "asynchronous transfer on 04/30/26; no battery events.\" If the log shows only routine " +
            "entries, say \"Normal activity\" and list them anyway.\n" +
            "The photo may instead (or also) be a battery log: a battery test summary, an event log of " +
            "battery tests, or a battery monitor's table of cells. Then fill \"batteryTest\" with what " +
            "the screen states: method \"load\" (transfer to battery under load), \"runtime\" (timed " +
            "discharge), \"monitor\" (battery monitor readings) or \"other\"; minutes; loadPercent; " +
            "startVolts and endVolts (the battery bus voltage at the start and end); result \"pass\" or " +
            "\"fail\" if the screen says so; notes = the test date and anything else stated, in one " +
            "sentence. If the screen lists individual batteries (cell / jar / block number with a " +
            "resistance, impedance or voltage), fill \"jars\" with one entry per battery: \"string\" " +
            "as labelled on the screen (or \"A\" if there is one), \"jar\" number, " +
            "\"impedanceMilliOhm\" (convert \u00b5\u03a9 or \u03a9 to m\u03a9), \"voltage\". Leave batteryTest null and " +
            "jars empty when the photo is not a battery log.\n\n" +
            "Reply with JSON only, no prose, in this shape:\n" +
            "{\"readings\":[{\"id\":\"input_volts\",\"value\":\"486V\",\"confidence\":\"high\",\"label\":\"Input Voltage\"}],\"events\":[],\"batteryTest\":null,\"jars\":[],\"notes\":\"anything unreadable or ambiguous\"}\n" +
            "or, for an event log: {\"readings\":[{\"id\":\"event\",\"value\":\"Input and bypass voltage " +
            "out-of-range events on 04/16/26 and 04/30/26; no battery events.\",\"confidence\":\"high\"," +
            "\"label\":\"Event log\"}],\"events\":[{\"when\":\"04/30/26 21:08\",\"text\":\"ASYNCHRONOUS" +
            "\"}],\"batteryTest\":null,\"jars\":[],\"notes\":\"page 2 of 5\"}\n" +
            "or, for a battery log: {\"readings\":[],\"batteryTest\":{\"method\":\"load\",\"minutes\":15," +
            "\"loadPercent\":40,\"startVolts\":545,\"endVolts\":528,\"result\":\"pass\",\"notes\":\"Battery " +
            "test logged 2026-09-08 09:14, passed\"},\"jars\":[{\"string\":\"A\",\"jar\":1,\"impedanceMilliOhm" +
            "\":2.31,\"voltage\":13.42}],\"notes\":\"\"}\n" +
            "Also say what the photo is, in \"kind\", one of: \"display\" (a UPS front panel, meter or " +
            "screen with readings or a log), \"nameplate\" (the unit's rating label or serial plate), " +
            "\"battery_cabinet\" (batteries, a battery cabinet or rack), \"ups_unit\" (a front view of " +
            "the whole UPS cabinet or cabinets, not a close-up), \"infrared\" (a thermal camera image), " +
            "\"issue\" (damage, a leak, corrosion, a loose or burnt connection, anything a technician " +
            "would report), \"other\" (anything else, such as the room, a breaker panel or a general " +
            "photo).\n" +
            "Use confidence \"high\", \"medium\" or \"low\". Omit values you cannot read. Never guess a number.\n"

        val rhetoric = "\nYou are reading a photo of a UPS (uninterruptible power supply) front-panel " +
            "display or meter taken by a service technician. The photo may be rotated or at an angle; " +
            "read it in whatever orientation the text is upright.\n" +
            "Extract every reading you can see and map each to a field id. Copy the value exactly as " +
            "displayed, keeping units (e.g. \"486V\", \"60.0 Hz\", \"14kW\", \"10%\", \"###  Vdc\")." +
            menuHint + single + phaseNudge +
            "\nMany of these are dot-matrix LCDs: the digit zero is drawn with a diagonal slash through " +
            "it, and at photo resolution that slashed zero looks like an 8. A digit with a clear diagonal " +
            "inside is 0, not 8. Look at each digit's dot pattern before deciding, and compare with other " +
            "digits on the same screen.\n" +
            "Some layouts have one set of fields per module or unit (ids ending _m1, _m2, _m3, labels " +
            "with #1, #2, #3): a parallel system of several UPS modules that share one report. Put " +
            "readings on the module the photo shows, from the module number on the screen or from the " +
            "technician's caption; if neither says which module, use the first module's ids and say so " +
            "in \"notes\". Do not spread one screen's readings across modules."
        // The instructions come before the field list and reply shapes. trim() removes the leading
        // newline of the first part.
        return (rhetoric + photoSteers).trim()
    }

    private val json = Json { ignoreUnknownKeys = true }

    /** A third-column id (_c, optionally with a module suffix), split into its base and module. */
    private val thirdId = Regex("""^(.+)_c(_m\d+)?$""")

    /** A second-phase id (_b, optionally with a module suffix). */
    private val secondId = Regex("""_b(_m\d+)?$""")

    fun parse(raw: String, layoutKey: String): Result {
        val allowed = ParameterLayouts.fields(layoutKey).map { it.id }.toSet()
        val menuCoded = ParameterLayouts.isMenuCoded(layoutKey)
        val text = OpenRouter.unfence(raw)
        val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse {
            // read() catches this IllegalArgumentException to ask the model a second time. The
            // message keeps only the first 200 characters of the reply.
            throw IllegalArgumentException("Model did not return JSON: ${raw.take(200)}")
        }
        // Only ids on the layout are kept, plus menu item ids (m501) on menu-coded displays.
        val readings = root["readings"]?.jsonArrayOrEmpty()?.mapNotNull { el ->
            val o = el.jsonObject
            val id = o["id"]?.jsonPrimitive?.content?.trim()?.lowercase() ?: return@mapNotNull null
            val value = o["value"]?.jsonPrimitive?.contentOrNull?.trim() ?: return@mapNotNull null
            // Ids are lowercased before the check, so "Input_Volts" from the model still matches
            // "input_volts". A reading is dropped if it has a blank value, or if its id is neither
            // on the layout nor a menu id on a menu-coded display.
            if ((id !in allowed && !(menuCoded && menuId.matches(id))) || value.isBlank()) return@mapNotNull null
            Reading(
                id, value,
                o["confidence"]?.jsonPrimitive?.contentOrNull ?: "medium",
                o["label"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty(),
            )
        }.orEmpty()
        val notes = root["notes"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val kind = root["kind"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase().orEmpty()
        // batteryTest must be a JSON object, so null or any other shape gives no record. A blank
        // method also gives none.
        val battery = root["batteryTest"]?.let { it as? JsonObject }?.let { o ->
            val method = parseStr(o["method"]).lowercase()
            if (method.isBlank()) null else BatteryTestRecord(
                if (method in setOf("load", "runtime", "monitor")) method else "other",
                parseNum(o["minutes"]),
                parseNum(o["loadPercent"]),
                parseNum(o["startVolts"]),
                parseNum(o["endVolts"]),
                parseStr(o["result"]).lowercase().let { if (it == "pass" || it == "fail") it else "" },
                parseStr(o["notes"]),
            )
        }
        val jars = root["jars"]?.jsonArrayOrEmpty()?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // A jar entry needs a number. A fractional number is truncated, so 3.7 becomes jar 3,
            // and a missing or unreadable number drops the entry.
            val jar = parseNum(o["jar"])?.toInt() ?: return@mapNotNull null
            val imp = parseNum(o["impedanceMilliOhm"])
            val volts = parseNum(o["voltage"])
            // An entry with neither impedance nor voltage carries nothing to record, so it is
            // dropped.
            if (imp == null && volts == null) return@mapNotNull null
            // A blank or missing string label becomes "A", the same default the prompt asks for.
            JarRead(parseStr(o["string"]).ifBlank { "A" }, jar, imp, volts)
        }.orEmpty()
        val events = root["events"]?.jsonArrayOrEmpty()?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // An event without text is dropped. The time is joined with two spaces when present:
            // "04/30/26 21:08  ASYNCHRONOUS".
            val eventText = parseStr(o["text"]).ifBlank { return@mapNotNull null }
            listOf(parseStr(o["when"]), eventText).filter { it.isNotBlank() }.joinToString("  ")
        }.orEmpty()
        // "event" is not on the field list, so the filter above drops the summary line;
        // add it back when the photo was an event log.
        val eventLine = if (events.isNotEmpty() && readings.none { it.id == "event" }) {
            // This rescans the raw array because the filtered list has no "event" entry. Only the
            // first matching object is used. Its confidence falls back to "medium", and its label
            // is always "Event log", whatever the model wrote.
            root["readings"]?.jsonArrayOrEmpty()?.firstNotNullOfOrNull { el ->
                (el as? JsonObject)?.takeIf { parseStr(it["id"]).lowercase() == "event" }
            }?.let { o ->
                Reading("event", parseStr(o["value"]), parseStr(o["confidence"]).ifBlank { "medium" }, "Event log")
            }
        } else null
        // The recovered event summary goes last, after the layout readings.
        return Result(eventLine?.let { readings + it } ?: readings, notes, raw,
            battery, jars, events, kind)
    }

    /** The part of the prompt for a single-phase unit; empty otherwise. */
    private fun singlePhaseNudge(singlePhase: Boolean, thirdIsTotal: Boolean): String =
        if (!singlePhase) "" else "\nThis unit is single-phase. A reading the screen shows once for " +
            "the whole unit (one current, one kW, one kVA, one power factor, one load percent) " +
            "goes under the _a id, never under _c. Use _b only when the screen itself shows a " +
            "second phase (L2) beside the first" +
            (if (thirdIsTotal) ", and _c only for a total the screen labels as the total of L1 and L2." else ".")

    /**
     * Moves a single-phase unit's "_c" readings onto the matching "_a" id.
     *
     * Nothing is moved when the photo has any "_b" reading. A "_c" reading stays where it is
     * when the "_a" id is not on the layout or was already read.
     */
    fun singlePhaseOnA(result: Result, layoutKey: String): Result {
        // A phase-2 reading means this photo shows a second line, so every id is kept.
        if (result.readings.any { secondId.containsMatchIn(it.id) }) return result
        val allowed = ParameterLayouts.fields(layoutKey).map { it.id }.toSet()
        val taken = result.readings.map { it.id }.toSet()
        var moved = false
        val folded = result.readings.map { r ->
            val m = thirdId.find(r.id) ?: return@map r
            // Rebuilds the id with _a in place of _c and keeps any module suffix, e.g. "kw_c_m2"
            // -> "kw_a_m2", "volts_c" -> "volts_a".
            val a = "${m.groupValues[1]}_a${m.groupValues[2]}"
            // `taken` holds the ids from before any move. An _a id the model already filled is
            // never overwritten, and the _c reading keeps its id.
            if (a !in allowed || a in taken) return@map r
            moved = true
            r.copy(id = a)
        }
        // When nothing moved, the same result is returned unchanged.
        return if (moved) result.copy(readings = folded) else result
    }

    /** Sends the prompt and photo to the model and parses the reply, asking once more if it is not JSON. */
    fun read(
        client: OpenRouter,
        layoutKey: String,
        imageJpeg: ByteArray,
        model: String = OpenRouter.VISION_MODEL,
        /** Technician's notes about the visit or photo, added to the prompt when not blank. */
        instructions: String = "",
        effort: String? = "low",
        thirdIsTotal: Boolean = false,
        singlePhase: Boolean = false,
    ): Result {
        val hint = instructions.trim()
        val note = if (hint.isBlank()) "" else
            "\n\nNotes from the technician about this visit or photo (use them to interpret the " +
                "display; still read only what is visible):\n$hint"
        val messages = listOf(OpenRouter.Message("user",
            prompt(layoutKey, thirdIsTotal, singlePhase) + note, imageJpeg))
        // The first attempt uses the caller's effort and a 24000-token limit.
        val firstRaw = client.chat(model, messages, maxTokens = 24000, effort = effort)
        // A reply that is not JSON gets one more try, with more tokens and more effort.
        val r = try {
            parse(firstRaw, layoutKey)
        } catch (e: IllegalArgumentException) {
            // The retry is fixed at medium effort and 32000 tokens, whatever effort the caller
            // passed. If this reply also fails to parse, the exception reaches the caller.
            val retryRaw = client.chat(model, messages, maxTokens = 32000,
                effort = "medium")
            parse(retryRaw, layoutKey)
        }
        // The _c to _a fold applies only to single-phase units, after parsing, and so on whichever
        // reply was parsed.
        return if (singlePhase) singlePhaseOnA(r, layoutKey) else r
    }

    private fun JsonElement.jsonArrayOrEmpty(): JsonArray =
        this as? JsonArray ?: JsonArray(emptyList())

    private fun parseNum(e: JsonElement?): Double? =
        (e as? JsonPrimitive)?.content?.trim()
            ?.replace(Regex("[^0-9.\\-]"), "")?.toDoubleOrNull()
    private fun parseStr(e: JsonElement?): String =
        (e as? JsonPrimitive)?.content?.trim()
            .orEmpty().let { if (it == "null") "" else it }
}

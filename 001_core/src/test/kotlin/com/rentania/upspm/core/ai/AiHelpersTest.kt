/*
 * Tests the AI helpers against a fake model: every OpenRouter client here has its transport
 * swapped for a function that parses the request JSON, joins all message contents into one text,
 * and answers with a chat-completion body built from that text. Two visits of the same unit a year
 * apart, each holding a 12-jar string whose jar 7 reads high, drive the visit assistant, the chart
 * request reader, the report review and the repair polisher. A report .docx, including a chart
 * whose embedded workbook holds readings, is built in memory as nested zips. The last test covers
 * how display readings treat JSON nulls.
 */
package com.rentania.upspm.core.ai

import com.rentania.upspm.core.visit.*
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AiHelpersTest {
    /** An OpenRouter whose transport answers as a model would, from the request it is sent. */
    private fun model(seen: MutableList<JsonObject> = mutableListOf(), answer: (JsonObject, String) -> String) =
        OpenRouter("key", transport = { body ->
            val req = Json.parseToJsonElement(body).jsonObject.also { seen += it }
            val all = req["messages"]!!.jsonArray.joinToString("\n") { it.jsonObject["content"]!!.jsonPrimitive.content }
            200 to buildJsonObject {
                // The answer goes through JsonPrimitive so that its quotes and newlines are
                // escaped before it is pasted into the JSON text; a raw string would break the
                // parse.
                put("choices", Json.parseToJsonElement("""[{"message":{"content":${JsonPrimitive(answer(req, all))}},"finish_reason":"stop"}]"""))
                // Usage is fixed, so every call reports the same token counts and cost.
                put("usage", Json.parseToJsonElement("""{"prompt_tokens":10,"completion_tokens":5,"cost":0.01}"""))
            }.toString()
        })

    /**
     * Jars are numbered from 1, so only the jar numbered bad reads 7.5 against 4.1 for the rest;
     * with the default of 0, no jar reads high.
     */
    private fun jars(n: Int, bad: Int = 0) = (1..n).map { JarResult(it, if (it == bad) 7.5 else 4.1, 13.5) }
    /**
     * Every visit shares unit "u1" and one unit record; block lets a test alter the built visit,
     * and the 4.0 in the string test is what the data summary later reports as reference 4 mOhm.
     */
    private fun visit(id: String, started: String, input: String, block: Visit.() -> Visit = { this }) = Visit(
        id = id, unitId = "u1", jobNumber = "J$id", startedAt = started, engineers = listOf("Dana"),
        site = Site(customerName = "Acme Corp", city = "Denver"),
        unit = UpsUnit("u1", nickname = "UPS A", make = "Eaton", series = "9395", model = "9395-500", serialNumber = "SN123",
            kva = 500.0, battery = BatterySystem(model = "HX500", strings = 1, jarsPerString = 12, totalQuantity = 12)),
        parameters = mapOf("input_volts" to input), parameterLabels = mapOf("input_volts" to "Input voltage"),
        stringTests = listOf(StringTest("1", 1, started, 4.0, jars(12, bad = 7))),
    ).block()

    /**
     * Input volts 478 here against 480 today is what the expected reply quotes as "480 (last time
     * 478)".
     */
    private val previous = visit("p", "2025-07-01T09:00:00", "478")
    private val today = visit("t", "2026-07-01T09:00:00", "480")

    @Test
    fun visitAssistantAnswersFromTheRecordAndSettlesChartRequests() {
        // Each request is kept so that the system prompt and the message count can be checked
        // after a call.
        val seen = mutableListOf<JsonObject>()
        val client = model(seen) { _, all ->
            val q = all.lines().last()
            // The jar count is read from the prompt itself; the !! fails the test if the prompt
            // stops stating the longest string, here 12.
            val jars = Regex("the longest with (\\d+) batteries").find(all)!!.groupValues[1].toInt()
            val split = Regex("into (\\d+) graphs").find(q)?.groupValues?.get(1)?.toInt()
            // For "into 2 graphs" split is 2, so the fake answers chartSplit 12 / 2 = 6 along with
            // the other two chart lines.
            if (split != null) "chartSplit: ${jars / split}\nchartQuestion:\nchartAsk: $q"
            else if ("charts" in q) "Done, I have split the charts in two.\nchartSplit: null"
            else {
                // The prompt must carry a line starting "- Input voltage:" that holds both this
                // visit's and the last visit's reading.
                val line = all.lines().first { it.startsWith("- Input voltage:") }
                "Today's ${line.removePrefix("- ")}. Battery 7 reads 9.9 mOhm.\nchartSplit: null\nchartQuestion: empty\nchartAsk:"
            }
        }
        val first = VisitAssistant.ask(client, "anthropic/claude-opus-5.5", today, previous, listOf(previous), "What is the input voltage?", emptyList())
        assertEquals("Today's Input voltage: 480 (last time 478). Battery 7 reads 9.9 mOhm.", first.text)
        // The record shows jar 7 at 7.5, never 9.9, so the 9.9 the fake made up is the one number
        // flagged as unverified.
        assertEquals(listOf("9.9"), first.unverified)
        assertNull(first.chartSet)
        val sys = seen.last()["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonPrimitive.content
        // Message 0 is the system prompt; jar 7 at 7.5 against its 4.0 reference must appear as
        // over the replacement line.
        assertTrue("VISIT RECORD" in sys && "Acme Corp" in sys && "over the replacement line: 7" in sys, sys)

        val earlier = listOf(VisitAssistant.Turn("user", "What is the input voltage?"), first)
        val chart = VisitAssistant.ask(client, "anthropic/claude-opus-5.5", today, previous, listOf(previous), "please split into 2 graphs", earlier)
        // 12 jars over 2 charts give 6 per chart; the expected setting before the change is 0.
        assertEquals(6, chart.chartSet); assertEquals(0, chart.chartBefore)
        assertTrue(chart.text.startsWith("The battery chart now prints as 2 charts of 6"), chart.text)
        // Four messages: the system prompt, the earlier question and answer, and the new question.
        assertEquals(4, seen.last()["messages"]!!.jsonArray.size)
        // A claim that the charts were changed is never passed on as the model wrote it.
        val claim = VisitAssistant.ask(client, "anthropic/claude-opus-5.5", today, previous, listOf(previous), "how are the charts?", emptyList())
        // For "how are the charts?" the fake claims the charts were split while sending chartSplit
        // null, and the assistant swaps that claim for this fixed question.
        assertEquals("The app did not change the battery charts. How many batteries should each battery chart hold? " +
            "For example \"6 per chart\" or \"two charts\".", claim.text)
        assertNull(claim.chartSet)
        // The app settles a plain request itself, and a request for what is set changes nothing.
        assertEquals(6, VisitAssistant.chartTurn(today, "split into 2 graphs", previous)!!.chartSet)
        val set = today.copy(unit = today.unit.copy(batteriesPerChart = 6))
        // Once the unit already prints 6 per chart, the same request still yields a turn but sets
        // nothing.
        assertNull(VisitAssistant.chartTurn(set, "split into 2 graphs", previous)!!.chartSet)
        // A question with no chart words yields no turn at all, leaving it to the model.
        assertNull(VisitAssistant.chartTurn(today, "what is the load?", previous))
    }

    @Test
    fun chartRequestReadsSplitsAndRefusesWhatItCannotSettle() {
        // The previous visit's unit is set to 4 per chart, which is what "like last time" resolves
        // to below.
        val layout = ChartRequest.layout(today, previous.copy(unit = previous.unit.copy(batteriesPerChart = 4)))
        // Each phrase is read against 12 jars: two graphs give 6, while 5 graphs cannot divide 12
        // evenly and two clashing requests are both Unsure.
        for ((text, want) in listOf(
            "Split into two graphs" to ChartRequest.Split(6),
            "please put 1-6 on one graph and 7-12 on another graph" to ChartRequest.Split(6),
            "split into groups of 4" to ChartRequest.Split(4),
            "3 batteries per graph please" to ChartRequest.Split(3),
            "split the graphs like last time" to ChartRequest.Split(4),
            "split into 5 graphs" to ChartRequest.Unsure,          // 12 batteries make no 5 even charts
            "was the graph split last time?" to ChartRequest.Unsure,
            "split into 2 graphs. split into 3 graphs" to ChartRequest.Unsure,
            "mention that the graph was split" to null,             // words for the model to write
            "the load was 40 percent" to null,
        )) assertEquals(want, ChartRequest.read(text, layout), text)
        // With no previous visit, even loose wording carrying "split" and a count resolves to 12 /
        // 2 = 6.
        assertEquals(ChartRequest.Split(6), ChartRequest.read("Split the grass in to 2", today, null))
        // The model's three lines: a number, "ask", or an ask not found in the technician's words.
        assertEquals(ChartRequest.Split(6), ChartRequest.decide("split the chart in half", "6", "split the chart in half", "", layout))
        // For "ask", only the model's first question is kept, with its dash turned into a comma
        // and the trailing words and lines dropped.
        assertEquals(ChartRequest.Question("How many per chart, six or four?"),
            ChartRequest.decide("split the chart somehow", "ask", "split the chart somehow", "How many per chart — six or four? Say.\nSix?", layout))
        // The decision is dropped when the words the model echoed are not the technician's words.
        assertNull(ChartRequest.decide("fix the notes", "6", "split the chart in half", "", layout))
    }

    /**
     * use closes the zip stream before the bytes are taken, so the archive is complete.
     */
    private fun zip(vararg parts: Pair<String, ByteArray>) = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> for ((n, d) in parts) { z.putNextEntry(ZipEntry(n)); z.write(d); z.closeEntry() } }
    }.toByteArray()

    private val types = "[Content_Types].xml" to "<Types/>".toByteArray()

    /** A report .docx: two paragraphs, a table and a chart whose workbook holds the readings. */
    private fun report(): ByteArray {
        val w = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" " +
            "xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" " +
            "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
        fun p(t: String) = "<w:p><w:r><w:t>$t</w:t></w:r></w:p>"
        // Two paragraphs, a one-row table, then a paragraph whose text "String 1 impedance" sits
        // before a chart drawing that refers to rId9.
        val doc = "<w:document $w><w:body>${p("Batteries: all 12 batteries are in good condition.")}${p("Input voltage 480 V.")}" +
            "<w:tbl><w:tr><w:tc>${p("Serial")}</w:tc><w:tc>${p("SN123")}</w:tc></w:tr></w:tbl>" +
            "<w:p><w:r><w:t>String 1 impedance</w:t></w:r><w:r><w:drawing><c:chart r:id=\"rId9\"/></w:drawing></w:r></w:p></w:body></w:document>"
        // Row 1 cells of type "s" point to shared strings 0 and 1 ("Battery", "mOhm"); row 2 holds
        // the plain numbers 7 and 7.5.
        val xlsx = zip(types,
            "xl/sharedStrings.xml" to "<sst><si><t>Battery</t></si><si><t>mOhm</t></si></sst>".toByteArray(),
            "xl/worksheets/sheet1.xml" to ("<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>" +
                "<row r=\"2\"><c r=\"A2\"><v>7</v></c><c r=\"B2\"><v>7.5</v></c></row></sheetData></worksheet>").toByteArray(),
        )
        // rId9 leads through the document rels to charts/chart1.xml, whose own rels point to
        // ../embeddings/Sheet1.xlsx, which resolves to word/embeddings/Sheet1.xlsx.
        return zip(types,
            "word/document.xml" to doc.toByteArray(),
            "word/_rels/document.xml.rels" to "<Relationships><Relationship Id=\"rId9\" Target=\"charts/chart1.xml\"/></Relationships>".toByteArray(),
            "word/charts/chart1.xml" to "<c:chartSpace/>".toByteArray(),
            "word/charts/_rels/chart1.xml.rels" to "<Relationships><Relationship Id=\"rId1\" Target=\"../embeddings/Sheet1.xlsx\"/></Relationships>".toByteArray(),
            "word/embeddings/Sheet1.xlsx" to xlsx,
        )
    }

    @Test
    fun reportReviewFindsWhatDoesNotAddUp() {
        val text = ReportReview.reportText(report())
        // Paragraphs come first, then each table with cells joined by " | ", then each chart
        // titled by its paragraph text, its rows read from the workbook with shared strings
        // resolved.
        assertEquals("Batteries: all 12 batteries are in good condition.\nInput voltage 480 V.\nString 1 impedance\n\n" +
            "[Table 1]\nSerial | SN123\n\n[Chart 1: String 1 impedance]\nBattery | mOhm\n7 | 7.5", text)
        val data = ReportReview.dataSummary(today)
        assertTrue("String 1: reference 4 mOhm, warning line" in data && "at or over the replacement line: 7;" in data, data)
        val prev = ReportReview.previousText(previous.copy(serviceNotes = ServiceNotes(inspection = "Unit clean.")), null)
        // With no Word file, the text is built from the record, says so, and fills in the default
        // recommendation and action lines.
        assertEquals("Report of 2025-07-01 (from the record; the Word file is not on this phone)\nInspection: Unit clean.\n" +
            "Customer recommendations: No Recommendations\nAction required: No Action Required", prev)
        // Given the Word file, the previous report reads exactly as reportText does.
        assertEquals(text, ReportReview.previousText(previous, report()))

        val seen = mutableListOf<JsonObject>()
        // The fenced JSON reply checks that fences are stripped, "RED" becomes red, "maybe"
        // becomes amber, and the entry quoting "x" with an empty problem is not kept.
        val client = model(seen) { _, prompt ->
            // The "model" ties the good-condition sentence to the replacement line in the data.
            val over = Regex("at or over the replacement line: ([\\d, ]+);").find(prompt)!!.groupValues[1]
            val quote = prompt.lines().first { "good condition" in it }
            "```json\n{\"issues\":[{\"severity\":\"RED\",\"quote\":\"$quote\",\"problem\":\"Battery $over is over the replacement line.\"}," +
                "{\"severity\":\"note\",\"quote\":\"x\",\"problem\":\"\"},{\"severity\":\"maybe\",\"quote\":\"Input voltage 480 V.\",\"problem\":\"Check.\"}]}\n```"
        }
        val review = ReportReview.review(ReportReview.chatOf(client), text, data, prev, "2026-07-01T12:00:00Z")
        assertEquals(ReportReview.MODEL, seen.single()["model"]!!.jsonPrimitive.content)
        assertEquals(listOf(AiReviewIssue("red", "Batteries: all 12 batteries are in good condition.", "Battery 7 is over the replacement line."),
            AiReviewIssue("amber", "Input voltage 480 V.", "Check.")), review.issues)
        assertEquals(ReportReview.hash(text), review.reportHash)
        assertEquals("2026-07-01T12:00:00Z", review.at)
        // A reply holding no JSON at all must raise BadReply rather than come back as an empty
        // review.
        val bad = runCatching { ReportReview.review(ReportReview.chatOf(model { _, _ -> "All good." }), text, data, null, "") }
        assertTrue(bad.exceptionOrNull() is ReportReview.BadReply)
    }

    @Test
    fun repairPolisherKeepsTidiedSectionsAndRefusesInventedWords() {
        val typed = ServiceNotes(problem = "ups on bypass, alarm 47 actve", diagnosis = "fan 2 seized",
            work = "replcd fan 2 p/n 101-3344, alarm clrd", departure = "The UPS was left online in normal operation.",
            parts = listOf(RepairPart(part = "Fan", number = "101-3344")))
        val v = today.copy(jobSummary = "Equipment Repair", serviceNotes = typed)
        // Only problem, diagnosis and work are sent for polishing; departure and parts pass
        // through untouched.
        assertEquals(setOf("problem", "diagnosis", "work"), RepairPolisher.sections(v).keys)
        val tidy = mapOf(
            "ups on bypass, alarm 47 actve" to "The UPS was on bypass with alarm 47 active.",
            "fan 2 seized" to "Fan 2 had seized because of dust.",          // adds a cause
            "replcd fan 2 p/n 101-3344, alarm clrd" to "Replaced fan 2, p/n 101-3344. The alarm was cleared.",
        )
        // The fake cuts the JSON out of the prompt after "(JSON):" up to the first closing brace
        // line and maps each value through tidy, where getValue fails the test on any text it does
        // not know.
        val client = model { _, prompt ->
            val given = Json.parseToJsonElement(prompt.substringAfter("(JSON):\n").substringBefore("\n}") + "\n}").jsonObject
            Json.encodeToString(JsonObject.serializer(), JsonObject(given.mapValues { JsonPrimitive(tidy.getValue(it.value.jsonPrimitive.content)) }))
        }
        val r = RepairPolisher.polish(client, v, com.rentania.upspm.core.visit.Narrative.Draft(recommendations = "None."))
        assertTrue(r.usedModel)
        assertEquals("The UPS was on bypass with alarm 47 active.", r.notes.problem)
        // The tidied diagnosis added a cause, so the typed text is kept and the added words are
        // recorded as the problem.
        assertEquals("fan 2 seized", r.notes.diagnosis)
        assertEquals("Replaced fan 2, p/n 101-3344. The alarm was cleared.", r.notes.work)
        assertEquals(typed.departure, r.notes.departure); assertEquals(typed.parts, r.notes.parts)
        assertEquals(mapOf("diagnosis" to "added because, dust"), r.sectionProblems)
        assertEquals("Findings: added because, dust", r.rejectedReason)
        // The recommendations in the draft come back as given.
        assertEquals("None.", r.recommendations)
        // A dropped negation turns the meaning round; one only spelled out keeps it.
        assertEquals("changed a negation", RepairPolisher.problem("fan not running", "The fan was running."))
        // "didnt" spelled out as "did not" keeps the negation, so nothing is reported.
        assertNull(RepairPolisher.problem("fan didnt start", "The fan did not start."))
    }

    @Test
    fun displayReaderTakesAJsonNullAsNothingRead() {
        val r = DisplayReader.parse("""{"readings":[{"id":"in_hz","value":null,"confidence":"low"},""" +
            """{"id":"in_vll_a","value":"480V","confidence":null,"label":null}],"notes":null}""", "generic")
        // The reading with a null value is dropped, a null confidence becomes "medium" and a null
        // label becomes "".
        assertEquals(listOf(DisplayReader.Reading("in_vll_a", "480V", "medium", "")), r.readings)
        assertEquals("", r.notes)
    }
}

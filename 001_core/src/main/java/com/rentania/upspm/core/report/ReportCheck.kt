package com.rentania.upspm.core.report

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.BatteryChemistry
import com.rentania.upspm.core.battery.BatteryForecast
import com.rentania.upspm.core.battery.ChemistryDecision
import com.rentania.upspm.core.battery.ReadingSpan
import com.rentania.upspm.core.battery.ReadingSpans
import com.rentania.upspm.core.battery.retestJars
import com.rentania.upspm.core.legacy.ChartImport
import com.rentania.upspm.core.visit.CalloutNotes
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.JobType
import com.rentania.upspm.core.visit.Narrative
import com.rentania.upspm.core.visit.NotesFigures
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind
import com.rentania.upspm.core.visit.RepairNotes
import com.rentania.upspm.core.visit.StringHistory
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.io.ByteArrayInputStream
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Checks an assembled Word report against the visit it came from. The result
 * lists findings to fix (red) and findings to check (amber).
 */
object ReportCheck {

    @Serializable
    enum class Severity { RED, AMBER }

    /** Where in the visit a finding is, so it can be opened for editing. */
    @Serializable
    enum class Area {
        VISIT,
        PHOTOS,
        BATTERIES,
        READINGS,
        CHECKLIST,
        NOTES,
        REPORT,
    }

    @Serializable
    data class Finding(
        val check: String,
        val severity: Severity,
        val message: String,
        val area: Area = Area.REPORT,
    )

    /** A check's findings, with [info] notes that are not findings. */
    @Serializable
    data class Result(
        val visitId: String,
        val checkedAt: String = "",
        val findings: List<Finding> = emptyList(),
        val info: List<String> = emptyList(),  // notes, not findings
    ) {
        val red: List<Finding> get() = findings.filter { it.severity == Severity.RED }
        val amber: List<Finding> get() = findings.filter { it.severity == Severity.AMBER }

        /**
         * Info notes do not count against passing; only findings do.
         */
        val passed: Boolean get() = findings.isEmpty()

        val summary: String get() = when {
            findings.isEmpty() -> "All checks passed"
            else -> listOfNotNull(
                red.size.takeIf { it > 0 }?.let { "$it to fix" },
                amber.size.takeIf { it > 0 }?.let { "$it to check" },
            ).joinToString(", ")
        }
    }

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }

    fun encode(r: Result): String = json.encodeToString(Result.serializer(), r)
    /**
     * Unreadable or mismatched text gives null rather than throwing. Unknown keys are ignored, so
     * a file with extra fields still reads.
     */
    fun decode(text: String): Result? = runCatching { json.decodeFromString(Result.serializer(), text) }.getOrNull()

    const val FILE = "report-check.json"

    /**
     * Check one assembled report.
     *
     * @param visit the visit the report was made from.
     * @param docx the assembled Word file.
     * @param history other visits, used for the carried-over notes.
     * @param previous the visit the carry-over rows come from, when known.
     * @param profile resolved factors for the unit.
     * @param photosOnHand the ids of photos actually on this device. Null when
     *   that was not established, in which case it is not reported as missing.
     * @param chemistry the battery chemistry as already decided, or null to
     *   detect it from the visit and history.
     */
    fun check(
        visit: Visit,
        docx: ByteArray,
        history: List<Visit> = emptyList(),
        // Defaults to the visit before this one among the others in history.
        previous: Visit? = VisitFactory.previousFor(visit, history.filter { it.id != visit.id }),
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        photosOnHand: Set<String>? = null,
        chemistry: ChemistryDecision? = null,
        checkedAt: String = "",
        // The outcome of setting the report up, which can add a finding and an
        // info note (see [ReportSetup]).
        setup: ReportSetup.Outcome? = null,
    ): Result {
        val out = mutableListOf<Finding>()
        // A finding from setting the report up comes first.
        ReportSetup.finding(setup)?.let { out += it }
        val info = listOfNotNull(ReportSetup.info(setup))

        // With no readable document, the findings so far (setup and file) are all there is to
        // return.
        val doc = readDocument(docx, visit, photosOnHand, out)
            ?: return Result(visit.id, checkedAt, out, info)

        // A PDU visit has no battery charts, readings table or phase checks, only the PDU,
        // carry-over and header ones. Carry-over is judged as for a PM.
        if (visit.isPdu) {
            pdus(visit, out)
            carried(visit, previous, JobType.PM, doc, out,
                history.firstOrNull { it.id == visit.carriedOverFromVisitId && it.id != visit.id }, profile)
            header(doc, out)
            // The stable sort keeps reds first and amber after, each in the order found. The setup
            // finding therefore leads its severity.
            return Result(visit.id, checkedAt, out.sortedBy { it.severity == Severity.AMBER }, info)
        }

        val job = JobType.forReport(visit)
        val callout = CalloutNotes.layout(visit)
        // Repairs and callouts chart only strings not carried over, and leave out the outlook
        // graph.
        val todayOnly = job.repair || callout
        // The chemistry the caller decided, or detected here.
        val chem = chemistry ?: BatteryChemistry.detect(visit, history)
        val lithium = chem.lithium

        // Positive jobs and lithium sets skip the chart and outlook checks entirely.
        if (!job.positive && !lithium) {
            val today = testedToday(visit, history).let { tested ->
                if (todayOnly) {
                    val carried = VisitFactory.carriedStrings(visit, history)
                    tested.filterNot { it.label in carried }
                } else tested
            }
            charts(visit, today, doc, out)
            // The outlook graph is checked on intact visits only, not on a
            // repair or callout.
            if (visit.outlookInReport && !todayOnly) outlook(visit, today, doc, out)
        }
        if (job.repair) repair(visit, doc, out)
        if (callout) callout(visit, doc, out)
        notes(visit, doc, profile, lithium, out)
        carried(visit, previous, job, doc, out,
            history.firstOrNull { it.id == visit.carriedOverFromVisitId && it.id != visit.id }, profile)
        // Repairs and callouts have their readings table checked only when
        // readings were taken.
        if (!job.positive && (!todayOnly || RepairNotes.readingsTaken(visit))) {
            table(visit, out)
        }
        header(doc, out)
        phase(visit, out)
        jobType(visit, out)

        return Result(visit.id, checkedAt, out.sortedBy { it.severity == Severity.AMBER }, info)
    }

    // ── the document, read ───────────────────────────────────────────────────

    class Doc(val xml: String, val text: String, val rels: Map<String, String>, val pkg: OpcPackage) {
        /**
         * Normalised once on first use, since several checks search it.
         */
        val flat by lazy { norm(text) }
    }

    private fun readDocument(
        docx: ByteArray, visit: Visit, photosOnHand: Set<String>?, out: MutableList<Finding>,
    ): Doc? {
        val pkg = try {
            OpcPackage.read(docx)
        } catch (e: Throwable) {
            out += Finding("file", Severity.RED, "The Word file does not open: ${e.message ?: e.javaClass.simpleName}")
            return null
        }
        if (!pkg.has("word/document.xml")) {
            out += Finding("file", Severity.RED, "The Word file has no document body")
            return null
        }
        // Well-formedness of every XML part: Word refuses a package with a
        // broken part.
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Refusing DOCTYPE declarations keeps a part from pulling in external entities. It is
            // wrapped in runCatching because a parser without this feature throws, and the check
            // then goes on without it.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        }
        // Each part is parsed on its own, so one broken part gives one finding and the others are
        // still checked.
        pkg.parts.keys.filter { it.endsWith(".xml") || it.endsWith(".rels") }.forEach { name ->
            val bad = runCatching {
                // A null error handler stops the parser printing its own errors; a broken part
                // still fails the parse and is caught as a failure.
                factory.newDocumentBuilder().apply { setErrorHandler(null) }
                    .parse(ByteArrayInputStream(pkg.part(name)))
            }.isFailure
            if (bad) out += Finding("file", Severity.RED,
                "Part $name of the Word file is not well formed, so Word may refuse the file")
        }

        val xml = pkg.text("word/document.xml")
        // Control characters Word cannot show, usually from pasted text.
        if (CONTROL.containsMatchIn(xml)) {
            out += Finding("file", Severity.RED, "The report holds a control character Word cannot show (pasted text); retype the line it is in", Area.NOTES)
        }
        // A placeholder left as it printed.
        val text = plainText(xml)
        val leftovers = TOKEN_LEFT.findAll(text).map { it.value }.distinct().toList()
        for (t in leftovers) out += Finding("file", Severity.RED, "A placeholder printed as it is: $t")

        // Embedded pictures: every relationship the body references must exist
        // in the package, or Word shows a broken-image frame.
        val rels = Regex("""<Relationship\b[^>]*>""").findAll(pkg.textOr("word/_rels/document.xml.rels"))
            .mapNotNull { m ->
                val id = Regex("Id=\"([^\"]+)\"").find(m.value)?.groupValues?.get(1)
                val target = Regex("Target=\"([^\"]+)\"").find(m.value)?.groupValues?.get(1)
                // Relationships missing an Id or a Target are left out of the map, so a body
                // reference to one is reported as pointing at nothing.
                if (id != null && target != null) id to target else null
            }.toMap()
        Regex("r:embed=\"([^\"]+)\"").findAll(xml).map { it.groupValues[1] }.distinct().forEach { rid ->
            val target = rels[rid]
            // Same target normalising as for charts: "/word/media/x.png" and "media/x.png" both
            // become "word/media/x.png".
            if (target == null || !pkg.has("word/" + target.removePrefix("/word/").removePrefix("/"))) {
                out += Finding("file", Severity.RED, "A picture in the report points at a file that is not in it ($rid)", Area.PHOTOS)
            }
        }

        // Photos marked for the report: those not on this device are an amber
        // to check, those on hand but not embedded are a red.
        val marked = visit.photos.filter { it.printed }
        if (marked.isNotEmpty()) {
            // With no device list given, every marked photo counts as present, so none is reported
            // missing.
            val present = marked.filter { photosOnHand == null || it.id in photosOnHand }
            val missing = marked - present.toSet()
            if (missing.isNotEmpty()) out += Finding("file", Severity.AMBER,
                "${missing.size} photo(s) marked for the report were not on this device, so they are not in it: " +
                    missing.take(3).joinToString { photoName(it) } +
                    (if (missing.size > 3) " and ${missing.size - 3} more" else ""), Area.PHOTOS)
            val embedded = Regex("<wp:docPr id=\"(\\d+)\" name=\"Picture \\d+\"").findAll(xml)
                .count { it.groupValues[1].toInt() in 2000..3999 }
            // Checked against the photos present only, so photos missing from the device are not
            // counted twice.
            if (embedded < present.size) out += Finding("file", Severity.RED,
                "${present.size - embedded} of the ${present.size} photo(s) marked for the report are not in it", Area.PHOTOS)
        }

        return Doc(xml, text, rels, pkg)
    }

    private fun photoName(p: Photo): String =
        p.caption.trim().takeIf { it.isNotBlank() }?.let { "\"${it.take(30)}\"" }
            ?: "${p.kind.name.lowercase().replace('_', ' ')} photo"

    private fun OpcPackage.textOr(name: String) = if (has(name)) text(name) else ""

    /** The document's text: paragraphs end in newlines, breaks and tabs become spaces. */
    internal fun plainText(xml: String): String =
        Xml.unescape(xml.replace(Regex("<w:br\\b[^>]*/>|<w:tab/>"), " ").replace("</w:p>", "\n").replace(Regex("<[^>]+>"), ""))

    // ── charts ───────────────────────────────────────────────────────────────

    /**
     * Strings with readings taken on this visit, not the same as in the
     * earlier visit this one was carried over from.
     */
    internal fun testedToday(visit: Visit, history: List<Visit>): List<StringTest> {
        val origin = history.firstOrNull { it.id == visit.carriedOverFromVisitId && it.id != visit.id }
        // Strings are compared against the origin only when it really is the previous visit.
        // Otherwise every non-empty, non-template string counts as tested today.
        val earlier = origin != null && VisitFactory.isPrevious(origin, visit)
        // The earlier visit's strings, under this visit's labels.
        val before = if (earlier) StringHistory.labelMap(visit.stringTests, origin!!.stringTests) else emptyMap()
        // The origin's strings are keyed by this visit's labels, so a renamed string still lines
        // up with its earlier readings.
        val prior = if (earlier) origin!!.stringTests.associateBy { before[it.label] ?: it.label } else emptyMap()
        return visit.stringTests.filter { t ->
            // Empty strings and unfilled template lines are not tested strings.
            if (t.jars.isEmpty() || ChartImport.isTemplateSample(t)) return@filter false
            val old = prior[t.label]
            // A string counts as tested today when its readings differ from the carried-over
            // string's, both as they were and with the template sample stripped. A different
            // tester bank or test time also counts. A string with no earlier match always counts.
            old == null || old.jars != t.jars && ChartImport.withoutSample(old).jars != t.jars ||
                old.testerBank != t.testerBank || old.testedAt != t.testedAt
        }
    }

    private fun charts(visit: Visit, today: List<StringTest>, doc: Doc, out: MutableList<Finding>) {
        // Charts are found by their embedded titles: "label" for a whole
        // string, "label, range" for a part of a split one.
        val titles = Regex("<wp:docPr id=\"\\d+\" name=\"Chart String ([^\"]*)\"").findAll(doc.xml)
            .map { Xml.unescape(it.groupValues[1]) }.toSet()
        for (t in today) {
            val groups = ChartGroups.split(t, visit.unit.batteriesPerChart)
            val missing = groups.filterNot { g ->
                val m = if (g.split) "${t.label}, ${g.range}" else t.label
                m in titles
            }
            // Only a split string (two or more groups) with every part chart missing, yet a chart
            // under its bare label, is the amber "charted whole" case. Any other gap is red.
            val whole = groups.size > 1 && missing.size == groups.size && t.label in titles
            if (missing.isNotEmpty()) {
                // The string is charted under its bare label, but as one chart
                // while the unit's Batteries per chart asks for it to be split.
                if (whole) out += Finding("charts", Severity.AMBER,
                    "String ${t.label} is charted whole, not in the ${groups.size} charts the unit's Batteries per chart asks for " +
                        "(${missing.joinToString { it.range }})", Area.BATTERIES)
                else out += Finding("charts", Severity.RED,
                    if (missing.size == groups.size) "String ${t.label} was tested on this visit but has no battery chart in the report"
                    else "String ${t.label} is missing ${missing.size} of its ${groups.size} charts " +
                        "(${missing.joinToString { it.range }})", Area.BATTERIES)
            }
        }

        // Saved charts must carry their series: empty frames print as boxes.
        Regex("<wp:docPr id=\"\\d+\" name=\"Chart String ([^\"]*)\"(?:(?!</w:drawing>).)*?r:id=\"([^\"]+)\"", RegexOption.DOT_MATCHES_ALL)
            .findAll(doc.xml).forEach { m ->
            val target = doc.rels[m.groupValues[2]]
            if (target == null) {
                out += Finding("charts", Severity.RED, "The chart of String ${Xml.unescape(m.groupValues[1])} points at nothing in the file", Area.BATTERIES)
                return@forEach
            }
            // Relationship targets may be relative to word/ or absolute from the package root;
            // both forms resolve to a word/ part name here.
            val part = "word/" + target.removePrefix("/word/").removePrefix("/")
            if (!doc.pkg.has(part) || "<c:ser>" !in doc.pkg.text(part)) {
                out += Finding("charts", Severity.RED, "The chart of String ${Xml.unescape(m.groupValues[1])} has no readings in it", Area.BATTERIES)
            }
        }
    }

    private fun outlook(visit: Visit, today: List<StringTest>, doc: Doc, out: MutableList<Finding>) {
        // The outlook only has something to show for strings with a reference.
        val withRef = today.filter { it.referenceImpedanceMilliOhm > 0.0 }
        if (withRef.isEmpty()) return
        // The graph is shown when the body references its relationship and
        // the chart part is in the package.
        val rid = doc.rels.entries.firstOrNull { it.value.endsWith("charts/chartOutlook.xml") }?.key
        val shown = rid != null && "r:id=\"$rid\"" in doc.xml && doc.pkg.has("word/charts/chartOutlook.xml")
        if (!shown) out += Finding("outlook", Severity.RED,
            "The battery outlook graph is missing, though ${withRef.joinToString { "String ${it.label}" }} " +
                "${if (withRef.size == 1) "has" else "have"} a reference", Area.BATTERIES)
    }

    // ── notes against the results ────────────────────────────────────────────

    /**
     * The batteries, jars or readings a sentence names under a string label,
     * with runs and ranges expanded. A range spanning more than 400 is not read.
     */
    internal fun named(sentence: String): List<Named> =
        NAMED.findAll(sentence).flatMap { m ->
            val reading = m.groupValues[2].lowercase().startsWith("reading")
            // Splits "3, 5 and 7" or "3 and 7" into items, each of which may itself be an "a to b"
            // range.
            m.groupValues[3].split(Regex(",? and |, ")).flatMap { r ->
                val ends = r.split(" to ").mapNotNull { it.trim().toIntOrNull() }
                // A range that runs backwards ("9 to 3") gives an empty range and so names
                // nothing. A single number gives a one-element range, and spans over 400 are
                // dropped whole.
                if (ends.isNotEmpty() && ends.last() - ends.first() <= 400) (ends.first()..ends.last()).toList() else emptyList()
            }.map { Named(m.groupValues[1], it, reading) }.asSequence()
        }.distinct().toList()

    /** The note sentences that made it into the printed report. */
    private fun printedSentences(visit: Visit, doc: Doc): List<String> {
        val printed = Narrative.printable(visit).serviceNotes
        return listOf(printed.inspection, printed.measurements, printed.batteries, printed.checklist,
            if (visit.outlookInReport) printed.outlook else "", printed.events, visit.actionRequired, visit.customerRecommendations)
            .flatMap { sentences(it) }
            .distinct()
            .filter { s -> norm(s).let { it.length > 3 && doc.flat.contains(it) } }
    }

    private fun notes(visit: Visit, doc: Doc, profile: AssessmentProfile, lithium: Boolean, out: MutableList<Finding>) {
        val printed = printedSentences(visit, doc)

        val spans = ReadingSpans.forVisit(visit, lithium)
        val tests = visit.stringTests.associateBy { it.label.uppercase() }

        // The result a named position refers to: a reading by its number; a
        // battery by its number, or, where the app names positions and a
        // reading spans several batteries, the reading that holds it.
        fun jarOf(t: StringTest, p: Named, app: Boolean): JarResult? {
            if (p.reading) return t.jars.firstOrNull { it.jar == p.n }
            // A battery number is only matched to a result where the sentence comes from the app's
            // own position naming. Otherwise battery numbers are not trusted to line up with jar
            // numbers.
            if (!app) return null
            t.jars.firstOrNull { it.jar == p.n }?.let { return it }
            // A string with no span entry, or a span of zero or fewer batteries, counts as one
            // battery per reading, so the division below never divides by zero.
            val k = (spans[t.label]?.batteries ?: 1).coerceAtLeast(1)
            // Only where a reading spans more than one battery does a battery number map onto a
            // reading. With k = 1, a battery absent from the jars stays unmatched.
            if (k > 1) return t.jars.firstOrNull { it.jar == (p.n - 1) / k + 1 }
            return null
        }

        val noReading = mutableSetOf<String>()
        val overLine = linkedMapOf<String, String>()
        for (s in printed) {
            val lower = s.lowercase()
            val cited = named(s)
            val app = Narrative.appNamesPositions(s)
            if (cited.isEmpty()) continue

            // "No reading" is wrong for a position that has a reading and is
            // not waiting for a retest.
            if (Regex("no reading|gave no reading").containsMatchIn(lower)) {
                for (c in cited) {
                    val test = tests[c.label.uppercase()] ?: continue
                    val awaiting = test.retestJars(visit).toSet()
                    val jar = jarOf(test, c, app) ?: continue
                    // A reading of zero or below counts as no reading, and a jar awaiting a retest
                    // may fairly be said to have none.
                    if (jar.jar !in awaiting && jar.impedanceMilliOhm > 0)
                        noReading += "String ${test.label} ${if (c.reading) "reading" else "battery"} ${c.n}"
                }
            }

            // A position put over the replacement or warning level must read
            // at least the string's reference times the cited percentage, or
            // the profile's factor when no percentage is written.
            val replace = "above the replacement level" in lower || "over the replacement level" in lower
            val warn = "above the warning level" in lower || "over the warning level" in lower
            if (!replace && !warn) continue
            // A written percentage overrides the profile's factor. "(150% of reference)" gives a
            // factor of 1.5.
            val citedFactor = Regex("""\((\d+)% of reference\)""").find(s)?.groupValues?.get(1)?.toDoubleOrNull()
                ?.let { it / 100.0 }
            val factor = citedFactor ?: if (warn) profile.warningFactor else profile.replaceFactor
            // A sentence naming both levels is measured against the replacement line.
            val line = if (warn && !replace) "warning" else "replacement"
            for (c in cited) {
                val test = tests[c.label.uppercase()] ?: continue
                if (test.referenceImpedanceMilliOhm <= 0) continue
                val span = spans[test.label] ?: ReadingSpan.SINGLE
                val jar = jarOf(test, c, app) ?: continue
                if (jar.impedanceMilliOhm <= 0) continue
                val bar = span.reference(test) * factor
                // The 1e-9 slack keeps a reading exactly on the line from being reported as under
                // it through floating-point rounding. With a reference of 4.0 mOhm and a factor of
                // 1.5, the bar is 6.0, and a reading of 6.0 passes.
                if (jar.impedanceMilliOhm < bar - 1e-9)
                    // Keyed by position, so a position cited in several sentences gives one
                    // finding, with the last sentence's numbers. The linked map keeps first-seen
                    // order for the messages.
                    overLine["String ${test.label} ${if (c.reading) "reading" else "battery"} ${c.n}"] =
                        "reads ${num(jar.impedanceMilliOhm)} mOhm, under the $line line of ${num(bar)} mOhm"
            }
        }

        if (noReading.isNotEmpty())
            out += Finding("notes", Severity.RED,
                "The notes say there was no reading for ${list(noReading.toList())}, but the visit has " +
                    (if (noReading.size == 1) "a reading" else "readings") + " for " +
                    (if (noReading.size == 1) "it" else "them"), Area.NOTES)
        for ((who, why) in overLine)
            out += Finding("notes", Severity.RED,
                "The notes put $who over the line, but it $why", Area.NOTES)

        NotesFigures.mismatch(visit)?.let { out += Finding("notes", Severity.AMBER, it, Area.NOTES) }
    }

    /** The counted words of a sentence, for comparing it against another. */
    private fun words(s: String): Set<String> =
        s.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length >= 4 && it !in STOP }.toSet()

    /**
     * Action Required and Recommendations checked against themselves, the job
     * and the last report's open items.
     */
    private fun carried(
        visit: Visit,
        previous: Visit?,
        job: JobType,
        doc: Doc,
        out: MutableList<Finding>,
        carriedFrom: Visit? = null,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
    ) {
        // The first of each item written more than once, by normalised wording.
        fun dupes(items: List<String>): List<String> =
            items.groupBy(::norm).filter { it.key.isNotBlank() && it.value.size > 1 }.map { it.value.first() }

        // Sentences that say "nothing" are not items, so they are never flagged as duplicates.
        val action = visit.actionRequired.let(::sentences).filter { !Narrative.meansNothing(it) }
        val notes = visit.customerRecommendations.let(::sentences).filter { !Narrative.meansNothing(it) }

        dupes(action).forEach { out += Finding("carried", Severity.AMBER,
            "Action Required says \"${short(it)}\" twice", Area.NOTES) }
        dupes(notes).forEach { out += Finding("carried", Severity.AMBER,
            "Recommendations say \"${short(it)}\" twice", Area.NOTES) }

        val inAction = action.map(::norm).toSet()
        notes.filter { norm(it) in inAction }.distinctBy(::norm).forEach { out += Finding("carried", Severity.AMBER,
            "\"${short(it)}\" is in both Action Required and Recommendations", Area.NOTES) }

        val nothing = Narrative.saysNothing(visit.actionRequired)
        val brief = Narrative.actionOmitted(visit, previous, carriedFrom, profile)
        when {
            brief != null -> out += Finding("carried", Severity.RED, brief, Area.NOTES)
            // Only checked when the omission check found nothing, since a red from it already
            // covers this field.
            nothing -> if (notes.any { it.contains("under Action Required", ignoreCase = true) })
                out += Finding("carried", Severity.RED,
                    "Recommendations point to the work under Action Required, but Action Required says there is none", Area.NOTES)
        }

        // A replaced battery set has nothing left to replace.
        if (job.newBatteries) action.filter {
            Regex("""(?i)\breplace\b""").containsMatchIn(it) && Regex("""(?i)\bbatter(y|ies)\b""").containsMatchIn(it)
        }.forEach { out += Finding("carried", Severity.RED,
            "Action Required still asks to \"${short(it)}\", but this job replaced the batteries", Area.NOTES) }

        // Battery items this visit's work may have resolved, still written
        // in this report.
        if (!job.positive) {
            val drafted = Narrative.draft(visit, previous, profile = profile, carriedFrom = carriedFrom)
            val automated = drafted.resolvedBatteryItems
            val inReport = (visit.actionRequired + " " + visit.customerRecommendations).let(::norm)
            automated.filter { norm(it).isNotBlank() && inReport.contains(norm(it)) }.forEach {
                out += Finding("carried", Severity.AMBER,
                    "The last report's battery action may be resolved; confirm or remove it: \"${short(it)}\"", Area.NOTES)
            }
        }

        // The last report's open items: each should be in this report, or
        // shown done by today's tests, closed findings or notes.
        if (previous == null || job.positive) return
        // Only the previous visit's items as carried, not as first written, are the open items.
        val carriedActionTexts = Narrative.items(Narrative.carriedText(previous.actionRequired, previous = previous, field = "actionRequired"))
        val carriedRecTexts = Narrative.items(Narrative.carriedText(previous.customerRecommendations, previous = previous, field = "recommendations"))
        val answered = Narrative.draft(visit, previous, profile = profile, carriedFrom = carriedFrom).resolvedBatteryItems
            .map { norm(it) }.toSet()
        if (carriedActionTexts.isEmpty() && carriedRecTexts.isEmpty()) return

        val today = norm("${visit.actionRequired} ${visit.customerRecommendations}")
        val notesSentences = (listOf(
            visit.serviceNotes.inspection, visit.serviceNotes.measurements,
            visit.serviceNotes.batteries, visit.serviceNotes.checklist, visit.memo,
        ) + visit.sectionIssues.values + visit.checklist.map { it.comment }).flatMap(::sentences)
        val resolvedFindings = visit.findings.filterNot { it.isOpen }
            .map { "${it.title} ${it.detail} ${it.updates.joinToString(" ") { u -> u.note }}" }
        val tested = visit.stringTests.isNotEmpty()

        // An item is kept when today's text holds it, as written or refreshed.
        fun kept(item: String): Boolean {
            val n = norm(item)
            // An item with nothing left after normalising is treated as kept, so it is never
            // reported.
            return n.isBlank() || today.contains(n) ||
                today.contains(norm(Narrative.refreshed(item, visit, previous)))
        }

        // An item is resolved by a retest, by the narrative, by this visit's
        // battery work, or by a closed finding or a note sentence saying work
        // was done that shares enough of its words.
        fun resolved(item: String): Boolean {
            val w = words(item)
            // An item needs two shared counted words to match, or one when it has only one. An
            // item with no counted words still needs one, so it can never match.
            val need = minOf(2, w.size).coerceAtLeast(1)
            // Any retest item is taken as done when the visit has any string tests at all.
            if (Regex("re-?test", RegexOption.IGNORE_CASE).containsMatchIn(item) && tested) return true
            if (Narrative.resolvedSince(item, visit, previous, profile)) return true
            if (norm(item) in answered) return true
            if (resolvedFindings.any { f -> (words(f) intersect w).size >= need }) return true
            return notesSentences.any { s -> RESOLVED.containsMatchIn(s) && (words(s) intersect w).size >= need }
        }

        // An action and a recommendation with the same wording are reported once, as the action,
        // since actions come first.
        val dropped = (carriedActionTexts.map { it to "action" } + carriedRecTexts.map { it to "recommendation" })
            .distinctBy { norm(it.first) }
            .filterNot { (text, _) -> kept(text) }
            .filterNot { (text, _) -> resolved(text) }
        dropped.forEach { (item, kind) ->
            out += Finding("carried", Severity.AMBER,
                "The last report's $kind \"${short(item)}\" is not in this report and nothing today says it was done", Area.NOTES)
        }
    }

    // ── the readings table, matched to the unit ──────────────────────────────

    private fun table(visit: Visit, out: MutableList<Finding>) {
        // A brand layout must fit the unit's make, series and model: another
        // brand's name there, with none of the layout's own, is a wrong layout.
        val key = visit.unit.parameterLayout
        val u = visit.unit
        val text = listOf(u.make, u.series, u.model).joinToString(" ").lowercase()
        // Brand words must stand alone among letters: "abb" matches "ABB 400" but not "cabbage".
        // Digits next to a word do not block it, so "mge3" still names mge.
        fun has(w: String) = Regex("(^|[^a-z])" + Regex.escape(w) + "($|[^a-z])").containsMatchIn(text)
        layoutBrand(key)?.let { brand ->
            val mine = BRANDS.getValue(brand)
            val theirs = BRANDS.filterKeys { it != brand }.values.flatten() + OTHER
            val named = theirs.firstOrNull { has(it) }
            // Reported only when another brand is named and none of the layout's own words is, so
            // a make naming both brands passes.
            if (named != null && mine.none { has(it) }) {
                out += Finding("table", Severity.RED,
                    "The readings table is the ${ParameterLayouts.title(key)} layout, but the unit is a " +
                        listOf(u.make, u.series, u.model).filter { it.isNotBlank() }.joinToString(" "), Area.READINGS)
            } else if (brand == "toshiba") {
                val series = listOf(
                    "toshiba-g9000" to Regex("\\b(g?9000|g9)\\b"), "toshiba-4400" to Regex("\\b4400\\b"),
                    "toshiba-1600" to Regex("\\b1600\\b"))
                val found = series.filter { (_, re) -> re.containsMatchIn(text) }.map { it.first }
                // Only one matching Toshiba series is acted on. None or several matches give no
                // finding.
                if (found.size == 1 && found[0] != key)
                    out += Finding("table", Severity.RED,
                        "The readings table is the ${ParameterLayouts.title(key)} layout, but the unit is a Toshiba " +
                            found[0].removePrefix("toshiba-").uppercase(), Area.READINGS)
            }
        }
        ReadingUnits.mismatches(visit).forEach { out += Finding("table", Severity.AMBER,
            "Reading ${it.note}", Area.READINGS) }
        // Load fields take a percentage: another unit is wrong, and a figure
        // past 150 cannot be a load percent.
        val loadFields = ParameterLayouts.required(key).filter { it.first.startsWith("Load") }
            .flatMap { it.second }.toSet()
        loadFields.forEach { id ->
            val raw = visit.parameters[id]?.trim().orEmpty()
            val unit = ReadingUnits.ofValue(raw)
            // The figure is the leading number of the field: "85.5 %" gives 85.5.
            val figure = Regex("""^[-+]?\d+(?:\.\d+)?""").find(raw)?.value?.toDoubleOrNull()
            if (unit != null && unit != ReadingUnits.Kind.PERCENT)
                out += Finding("table", Severity.RED,
                    "${ParameterLayouts.label(key, id, visit.parameterLabels)} shows $raw, not a load percent", Area.READINGS)
            else if (unit == null && figure != null && figure > 150)
                out += Finding("table", Severity.AMBER,
                    "${ParameterLayouts.label(key, id, visit.parameterLabels)} shows $raw, more than a load percent can be", Area.READINGS)
        }
    }

    /** The brand a layout belongs to, or null when it belongs to none. */
    private fun layoutBrand(key: String): String? = when {
        key.startsWith("toshiba") -> "toshiba"
        key == "eaton-blade" || key == "powerware-9390" -> "eaton"
        key.startsWith("mge") -> "mge"
        key.startsWith("liebert") -> "liebert"
        else -> null
    }

    // ── the header block, left blank where an answer was asked for ───────────

    /**
     * A table cell shaded yellow with no text is a hand-filled field left
     * blank. It is named by the nearest non-blank cell before it in its row.
     */
    private fun header(doc: Doc, out: MutableList<Finding>) {
        // The lookahead keeps each match inside one cell or row. A table nested in a cell cuts its
        // outer cell at the inner cell's end.
        val cells = Regex("<w:tc\\b[^>]*>(?:(?!</w:tc>).)*?</w:tc>", RegexOption.DOT_MATCHES_ALL)
        val blank = mutableListOf<String>()
        for (row in Regex("<w:tr\\b[^>]*>(?:(?!</w:tr>).)*?</w:tr>", RegexOption.DOT_MATCHES_ALL).findAll(doc.xml)) {
            val tc = cells.findAll(row.value).map { it.value }.toList()
            tc.forEachIndexed { i, c ->
                if (c.contains("w:fill=\"${ReportGenerator.YELLOW_FILL}\"") && plainText(c).isBlank()) {
                    // A blank yellow cell at the start of a row, or with only blank cells before
                    // it, is named "a header cell".
                    val label = (i - 1 downTo 0).map { plainText(tc[it]).trim() }.firstOrNull { it.isNotBlank() } ?: "a header cell"
                    blank += label.trimEnd(':').trim()
                }
            }
        }
        if (blank.isNotEmpty())
            out += Finding("header", Severity.AMBER, "Hand-filled header cell${if (blank.size == 1) "" else "s"} left blank " +
                "(printed empty in yellow): ${blank.distinct().joinToString()}", Area.VISIT)
    }

    private fun phase(visit: Visit, out: MutableList<Finding>) {
        fun word(n: Int) = if (n == 1) "single phase" else "three phase"
        val ticked = visit.unit.phases
        val typed = ReportTokens.phaseNamed(visit.unit.configuration)
        // A Config text naming no phase (0), or a Phase choice other than 1 or 3, gives no
        // finding.
        if (ticked in setOf(1, 3) && typed != 0 && typed != ticked)
            out += Finding("header", Severity.AMBER,
                "The Phase choice says ${word(ticked)}, but the Config text \"${visit.unit.configuration.trim()}\" " +
                    "says ${word(typed)}; fix one of them", Area.VISIT)
    }

    /** A message naming the PDUs with no readings, or null when there are none. */
    fun pdusWithoutReadings(visit: Visit): String? {
        val empty = Pdu.sectionsOf(visit).withIndex()
            .filter { !it.value.hasReadings }.map { it.value.title(it.index) }
        if (empty.isEmpty()) return null
        return "${list(empty)} ${if (empty.size == 1) "has" else "have"} no readings and " +
            "print \"No readings recorded\""
    }

    /** A message naming the PDUs still showing only the last report's values, or null. */
    fun pdusOnlyCarried(visit: Visit): String? {
        val stale = visit.pdus.withIndex().filter { it.value.onlyCarried }
            .map { it.value.title(it.index) }
        if (stale.isEmpty()) return null
        return "${list(stale)} still ${if (stale.size == 1) "shows" else "show"} only the last " +
            "report's values; type today's over them"
    }

    /**
     * Printed thermal images attached to no PDU, which print apart from the
     * PDU blocks. Checked only when the visit has two or more PDUs.
     */
    fun thermalWithoutPdu(visit: Visit): String? {
        val pduIds = visit.pdus.map { it.id }.toSet()
        // With fewer than two PDUs a loose thermal image has no PDU blocks to print apart from.
        if (pduIds.size < 2) return null
        val loose = visit.photos.count {
            it.kind == PhotoKind.INFRARED && it.printed && it.pduId !in pduIds
        }
        return if (loose == 0) null
        else "$loose thermal image(s) not attached to a PDU, so they print apart from the PDU blocks"
    }

    private fun pdus(visit: Visit, out: MutableList<Finding>) {
        pdusWithoutReadings(visit)?.let { out += Finding("pdu", Severity.AMBER, it, Area.BATTERIES) }
        pdusOnlyCarried(visit)?.let { out += Finding("pdu", Severity.AMBER, it, Area.BATTERIES) }
        thermalWithoutPdu(visit)?.let { out += Finding("pdu", Severity.AMBER, it, Area.PHOTOS) }
    }

    // ── the equipment report, read back against what was typed ────────────────

    private fun repair(visit: Visit, doc: Doc, out: MutableList<Finding>) {
        for (label in RepairNotes.missing(visit)) out += Finding("notes",
            Severity.RED, "$label is blank: an equipment repair report says it (Notes tab)", Area.NOTES)
        for ((key, label) in RepairNotes.SECTIONS) {
            val text = RepairNotes.text(visit.serviceNotes, key).trim()
            // Only a typed section whose first sentence is not in the report
            // is a finding.
            val head = sentences(text).firstOrNull()?.let(::norm).orEmpty()
            // Heads of three characters or fewer are ignored as too short to find reliably in the
            // report text.
            if (head.length > 3 && head !in doc.flat)
                out += Finding("notes", Severity.RED, "$label is typed but not in the report", Area.NOTES)
        }
    }

    /** A callout's service notes, read back against the report. */
    private fun callout(visit: Visit, doc: Doc, out: MutableList<Finding>) {
        val head = sentences(CalloutNotes.text(visit)).firstOrNull()?.let(::norm).orEmpty()
        if (head.length > 3 && head !in doc.flat)
            out += Finding("notes", Severity.RED, "The service notes are typed but not in the report", Area.NOTES)
    }

    // ── the declared job type against the battery record ─────────────────────

    /** The job type against what the report printed as and the battery record. */
    private fun jobType(visit: Visit, out: MutableList<Finding>) {
        val job = JobType.of(visit)
        val printed = JobType.forReport(visit)
        // The amber case: a positive job printed as a PM because the record still holds the old
        // set. Any other mismatch for a positive job is red.
        if (job.positive && printed == JobType.PM && JobType.oldSetOnRecord(visit)) {
            val claim = visit.jobSummary.trim().ifBlank { job.label }
            out += Finding("job", Severity.AMBER,
                "The job summary says $claim, the report prints as a preventive maintenance; check the job type.", Area.VISIT)
        } else if (job.positive && printed != job) {
            val what = job.label.lowercase()
            val date = visit.unit.battery.dateCode.let { if (it.isNotBlank()) " (date code $it)" else "" }
            out += Finding("job", Severity.RED,
                "The job type says $what, but the battery record describes the old set$date, so the report printed as a " +
                    "${printed.label.lowercase()}", Area.VISIT)
        }

        // A battery install date on the visit's day names a battery change
        // the job type does not.
        val day = visit.startedAt.take(10)
        val installed = BatteryForecast.parseDate(visit.unit.battery.installedOn)?.toString()
        if (!job.newBatteries && day.length == 10 && installed == day)
            out += Finding("job", Severity.AMBER,
                "The battery install date is this visit's day, but the job type is ${job.label.lowercase()}", Area.VISIT)
    }

    internal fun sentences(text: String): List<String> {
        val out = mutableListOf<String>(); val cur = StringBuilder(); var paren = 0
        for (i in text.indices) {
            // The depth never goes below zero, so a stray ")" cannot keep later sentences open.
            when (text[i]) { '(' -> paren++; ')' -> paren = maxOf(0, paren - 1) }
            // Parentheses hold a sentence open, so "(see 3. above)" stays whole. A newline always
            // ends a sentence, even inside parentheses.
            val end = text[i] == '\n' || (paren == 0 && text[i].isWhitespace() && i > 0 && text[i - 1] in ".!?" &&
                // A decimal or a short abbreviation ("3.5", "Mr.") does not end a sentence.
                !(i >= 3 && text.substring(i - 3, i).matches(Regex("""\d\.\d|[A-Z][a-z]\."""))))
            if (end) { if (cur.isNotBlank()) out += cur.toString().trim(); cur.clear() } else cur.append(text[i])
        }
        if (cur.isNotBlank()) out += cur.toString().trim()
        return out
    }

    /**
     * Case and punctuation are dropped: "Replace UPS-1 fans!" becomes "replace ups 1 fans". An
     * all-symbol string normalises to blank.
     */
    internal fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
    /** A string label and battery or reading number named in a note sentence. */
    internal data class Named(val label: String, val n: Int, val reading: Boolean)

    /**
     * Texts over 70 characters are cut to 67 plus "...", so the result is never more than 70.
     */
    private fun short(s: String): String = s.trim().let { if (it.length > 70) it.take(67).trimEnd() + "..." else it }

    /**
     * Locale.US keeps the decimal point a point whatever the device's locale.
     */
    private fun num(d: Double) = "%.1f".format(Locale.US, d)

    private fun list(xs: List<String>) = when (xs.size) {
        // Joins names as "A, B and C". One name stands alone and none gives an empty string.
        0 -> ""; 1 -> xs[0]; else -> xs.dropLast(1).joinToString(", ") + " and " + xs.last()
    }

    /**
     * Tab, newline and carriage return are left out of the range, since they are allowed in XML
     * text.
     */
    private val CONTROL = Regex("""[\u0000-\u0008\u000B\u000C\u000E-\u001F]""")
    // A braced field name left in the printed text is a placeholder that was
    // not filled in.
    private val TOKEN_LEFT = Regex("\\{\\{[a-z0-9_.]+\\}\\}")
    // A battery, jar or reading number, or a run of them ("batteries 3 and 7",
    // "readings 7, 8 and 9", "jars 2 to 5"), after a string label.
    // The (?-i) around the label's further words keeps them to capitals and
    // digits under IGNORE_CASE, so lowercase words after the label are not
    // read into it.
    private val NAMED = Regex(
        "String ([A-Za-z0-9/-]+(?:(?-i: [A-Z0-9][A-Z0-9/-]*)){0,3}?)" +
            " (jars?|batter(?:y|ies)|readings?) (\\d+(?: to \\d+)?(?:(?:,? and |, )\\d+(?: to \\d+)?)*)",
        RegexOption.IGNORE_CASE,
    )

    // Words that say a piece of work was done.
    private val RESOLVED = Regex(
        "\\b(replaced|repaired|resolved|completed|installed|fixed|cleaned|corrected|done|was done|were done|tightened|torqued|swapped|changed|updated|reset|cleared|removed|addressed|taken care)\\b", RegexOption.IGNORE_CASE,
    )

    // Common words left out when comparing the words of two sentences.
    private val STOP = setOf(
        "the", "and", "for", "with", "that", "this", "from", "have", "been", "were", "will", "should",
        "next", "visit", "please", "customer", "recommend", "recommended", "recommends",
        "unit", "same", "also", "into", "they", "them", "their", "there", "when", "then", "than",
        "would", "could", "need", "needs", "needed", "time", "soon", "possible",
    )

    // The words that name each layout brand in a unit's make, series and model.
    private val BRANDS = mapOf(
        "toshiba" to listOf("toshiba", "tosh"),
        "mge" to listOf("mge", "schneider", "apc", "galaxy"),
        "eaton" to listOf("eaton", "powerware"),
        "liebert" to listOf("liebert", "vertiv", "emerson"),
    )

    // Other makers, whose names also mark a brand layout as wrong for a unit.
    private val OTHER = listOf(
        "mitsubishi", "riello", "socomec", "cyberpower", "tripp", "chloride", "piller", "active power", "abb",
    )

}

/*
 * Turns a .docx service report into a Visit plus a list of warning strings. import parses the
 * document once through DocxText, builds a label-to-value map from the first table, and fills the
 * job, customer, site, unit, battery, network and header flags from it. It then picks the
 * parameter table, gives it a layout id with layoutFor, and reads it by fixed positions (g9000),
 * by menu codes (byMenuCode) or by ParameterLayouts grid positions. The narrative table, checklist
 * table and chart workbooks fill the notes, checklist entries and string tests. A report detected
 * as a PDU swaps in PDU sections and drops the parameter data. The object keeps no state between
 * calls: it holds only precompiled regexes, date formatters and fixed position tables.
 */
package com.rentania.upspm.core.legacy

import com.rentania.upspm.core.report.OpcPackage
import com.rentania.upspm.core.report.ParameterLayouts
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.BatterySystem
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.ChecklistEntry
import com.rentania.upspm.core.visit.Contact
import com.rentania.upspm.core.visit.Pdu
import com.rentania.upspm.core.visit.ServiceNotes
import com.rentania.upspm.core.visit.Site
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.UnitIdentity
import com.rentania.upspm.core.visit.UnitKind
import com.rentania.upspm.core.visit.UpsUnit
import com.rentania.upspm.core.visit.Visit

import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.util.Locale

// Reads a legacy service report (.docx) into a Visit, with warnings for what could not be carried over.
object ReportImporter {

    /**
     * Warnings are in the order import added them. No warning stops the import; only a missing
     * first table throws.
     */
    data class Result(val visit: Visit, val warnings: List<String>)

    /**
     * Lowercases the text and keeps only a-z and 0-9, so "Email (s)" and "Email(s)" both become
     * "emails". Every label lookup compares these forms, so spacing, punctuation and case in the
     * report do not matter.
     */
    internal fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9]"), "")

    // Keeps the token that looks like a contract number (letters, a digit, more); never the job number.
    internal fun contractOf(cell: String, job: String): String {
        /**
         * Strips outer punctuation first, so "AB12345," becomes "AB12345".
         */
        val c = cell.trim().trim(',', '.', ';').trim()
        /**
         * A candidate token has one to three letters, then a digit, then letters, digits or
         * dashes, such as "PM1-22". A plain number such as a job number never qualifies.
         */
        val tokens = c.split(Regex("[\\s,;]+")).filter { it.matches(Regex("^[A-Za-z]{1,3}\\d[A-Za-z0-9-]*$")) }
        /**
         * When several tokens qualify, the last one wins: "Job 12345 AB1 XY9" gives "XY9". With
         * zero or one token, the whole trimmed cell is kept and only the check below filters it.
         */
        val token = if (tokens.size > 1) tokens.last() else c
        /**
         * Text with no digit at all, or text equal to the job number ignoring case, gives the
         * empty string.
         */
        if (!token.any { it.isDigit() } || token.equals(job.trim(), ignoreCase = true)) return ""
        return token
    }

    // Splits the address cell into street, city/state/zip and the remaining lines;
    // the street is the first line before the city line that starts with a digit.
    internal fun address(streetCell: String, addressRow: String): Site {
        // Drops blank lines, so every kept line has at least one character and first() below
        // cannot fail.
        fun lines(s: String) = s.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        // When the street cell is blank, the 'Address' row becomes the primary block and nothing
        // is treated as spare.
        val first = streetCell.ifBlank { addressRow }
        val primary = lines(first)
        // When both cells have text, the 'Address' row's lines are appended to address2.
        val spare = if (streetCell.isBlank()) emptyList() else lines(addressRow)
        // city is the index of the first line shaped like "City, ST 12345", or -1 when no line has
        // that shape.
        val city = primary.indexOfFirst { cityStateZip.containsMatchIn(it) }
        val (street, town) = when {
            city > 0 -> (0 until city).firstOrNull { primary[it].first().isDigit() }
                .let { (it ?: 0) to city }
            // When the city line comes first, street is -1 and the address stays empty through
            // getOrElse.
            city == 0 -> -1 to 0
            else -> (if (primary.isNotEmpty()) 0 else -1) to (if (primary.size > 1) 1 else -1)
        }
        // A town index of -1 gives an empty town line.
        val townLine = primary.getOrElse(town) { "" }
        // When the town line does not match, the whole line becomes the city and the state and zip
        // stay empty.
        val m = cityStateZip.find(townLine)
        // Index -1 matches no line, so a missing street or town excludes nothing from the
        // remaining lines.
        val rest = primary.filterIndexed { i, _ -> i != street && i != town } + spare
        return Site(
            address = primary.getOrElse(street) { "" },
            address2 = rest.joinToString("\n"),
            city = m?.groupValues?.get(1)?.trim() ?: townLine,
            state = m?.groupValues?.get(2) ?: "",
            zip = m?.groupValues?.get(3) ?: ""
        )
    }
    /**
     * These are whole-word reading terms. looksLikeParameterTable counts every occurrence, repeats
     * included.
     */
    private val readingWords = Regex("(?i)\\b(volt|volts|voltage|current|curr|amps|freq|frequency|kva|kw|hz)\\b")
    /**
     * A first row matching any of these marks a battery, parts or summary table. Such a table is
     * rejected even if it mentions readings.
     */
    private val notReadings = Regex("(?i)battery test|impedance|jar|parts\\b|replaced / need|results and action|summary and recommend")
    /**
     * Matches "customer - unit - job-suffix", where the job is 4 to 6 digits and the suffix (the
     * contract) may be empty, as a report with no contract is named. Lazy groups keep
     * dashes inside the customer name out of the unit part. jobTail is the same shape without the
     * unit part.
     */
    private val jobRegex = Regex("^(.*?)\\s*-\\s*([^-]*?)\\s*-\\s*(\\d{4,6})-([A-Za-z0-9]*)$")
    /**
     * Tried only when jobRegex fails. Its groups are the customer, the 4-to-6-digit job and the
     * suffix.
     */
    private val jobTail = Regex("^(.+?)\\s*-\\s*(\\d{4,6})-([A-Za-z0-9]*)$")
    /**
     * The groups are city, a two-capital-letter state and a five-digit zip with an optional
     * four-digit extension, so "Springfield, IL 62701" gives Springfield / IL / 62701. The pattern
     * is not anchored at the end, so text after the zip is allowed.
     */
    private val cityStateZip = Regex("^(.*?)(?:,\\s*|\\s+)([A-Z]{2})\\s+(\\d{5}(?:-\\d{4})?)")
    /**
     * Strips everything but letters and digits, then a trailing "phase", then a trailing "ph". So
     * "3-Phase" becomes "3" and gives 3, and "Single Ph" becomes "single" and gives 1. Any other
     * text gives 0, which import treats as unknown.
     */
    internal fun phases(text: String): Int = when (
        text.lowercase().replace(Regex("[^a-z0-9]"), "").removeSuffix("phase").removeSuffix("ph")) {
        "single", "1", "one" -> 1
        "triple", "3", "three" -> 3
        else -> 0
    }
    /**
     * parseDate tries these formatters in this order. Parsing is case-insensitive with the US
     * locale, so "pm" matches the am/pm field.
     */
    private val reportDate = listOf(
        "M/d/yy h:mm a", "M/d/yyyy h:mm a", "M/d/yy", "M/d/yyyy", "M-d-yy", "M-d-yyyy", "yyyy-MM-dd"
    ).map {
        DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(it)
            .toFormatter(Locale.US)
    }

    fun import(docx: ByteArray, fileName: String): Result {
        val warn = mutableListOf<String>()
        // All later reads (string tables, grids with column and merge flags, chart workbooks,
        // captions, table XML) come from this single parse.
        val text = DocxText.read(docx)
        val tables = text.tables
        // The first table is taken as the header. Without it, import throws
        // IllegalArgumentException naming the file.
        val header = tables.getOrNull(0) ?: throw IllegalArgumentException("No header table found in $fileName")
        // label cell → the cell to its right, keyed by the normalised label
        val labels = labelMap(header)
        // Tries the keys in order and returns the first trimmed non-blank value, else "". Keys
        // that normalise alike, such as "Email (s)" and "Email(s)", reach the same entry.
        fun t(vararg keys: String) = keys.firstNotNullOfOrNull { k -> labels[norm(k)]?.trim()?.takeIf { it.isNotBlank() } } ?: ""

        // Only the exact suffixes ".docx" and ".DOCX" are removed.
        val fullName = fileName.removeSuffix(".docx").removeSuffix(".DOCX")
        // The job line comes from the file name, or else from a header cell of the same shape.
        val base = if (jobRegex.containsMatchIn(fullName)) fullName
            else header.flatten().map { it.trim() }.firstOrNull { jobRegex.containsMatchIn(it) }
                ?: fullName
        // tail is only tried when the full pattern fails, so at most one of jm and tail is
        // non-null.
        val jm = jobRegex.find(base); val tail = if (jm == null) jobTail.find(base) else null
        // key is the first six hex characters of the SHA-1 of the job line. seq is the job number,
        // or eight hex characters when jm did not match. The same job line therefore always yields
        // the same visit id "imp-<seq>-<key>".
        val key = sha(base).take(6); val seq = (jm?.groupValues?.get(3) ?: "").ifBlank { sha(base).take(8) }

        // The job number comes from the full match, else from the tail match, else it is "".
        val jobNumber = jm?.groupValues?.get(3) ?: tail?.groupValues?.get(2) ?: ""
        val contractCell = t("Contract")
        // contractOf drops a contract cell that only repeats the job number.
        val contractNr = contractOf(contractCell, jobNumber)
        val nameLine = t("Customer")
        // "Acme Corp (North UPS)" gives customer "Acme Corp" and nickname "North UPS". With no
        // text before "(", the customer part of the job line is used.
        val customerName = nameLine.substringBefore("(").trim()
            .ifBlank { (jm?.groupValues?.get(1) ?: tail?.groupValues?.get(1))?.trim() ?: "" }
        // the unit's nickname is the part in brackets after the customer name
        val unitName = nameLine.substringAfter("(", "").substringBefore(")").trim()
            .ifBlank { jm?.groupValues?.get(2)?.trim() ?: "" }
        // Only the first two header rows are searched, for a cell that is wholly a date such as
        // "3/14/23 2:30 pm".
        val dateText = header.take(2).flatten().firstOrNull {
            it.trim().matches(Regex("\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}(\\s+\\d{1,2}:\\d{2}\\s*[AaPp]\\.?[Mm]\\.?)?"))
        } ?: ""; val started = parseDate(dateText)
        // An unparsed date leaves startedAt as "" and adds this warning.
        if (started == null) warn.add("Could not parse report date '$dateText'")

        // The 'Address City State Zip' cell is treated as the street block and the 'Address' row
        // as the spare lines.
        val place = address(t("Address City State Zip"), t("Address"))
        // Phone and Cell values are taken by occurrence: the first 'Phone' label feeds contact 1
        // and the second feeds contact 2.
        val site = Site(
            customerName = customerName,
            address = place.address,
            address2 = place.address2,
            city = place.city,
            state = place.state,
            zip = place.zip,
            contacts = listOf(
                Contact(t("Contact 1"), nth(header, "Phone", 0), nth(header, "Cell", 0), t("Email (s)", "Email(s)", "Email")),
                Contact(t("Contact 2"), nth(header, "Phone", 1), nth(header, "Cell", 1))))

        val make = t("Make"); val series = t("Series"); val model = t("Model")
        // This is the first plain string table whose first row and full text pass
        // looksLikeParameterTable.
        val parameterRows = tables.firstOrNull { ti ->
            val row = ti.firstOrNull()?.joinToString(" ") ?: ""
            looksLikeParameterTable(row, ti.flatten().joinToString(" ")) }
        // The same test is applied to the table XML chains, which are kept for printing.
        val parameterChains = text.tableXmlsWhere { h, a -> looksLikeParameterTable(h, a) }
        // with no parameter table recognised at all, every table section is a candidate
        val tableChains = if (parameterRows != null || parameterChains.isNotEmpty()) emptyList()
            else text.tableXmlsWhere { _, _ -> true }.mapNotNull { chain -> TableSection.of(chain) }
        // When any parameter table was recognised, tableChains is empty, so only parameterRows is
        // used and it may be null.
        val parameterSection = parameterRows
            ?: tableChains.firstOrNull()?.let { TableSection.rows(it) }
        // The title is "" when no first-row cell mentions Parameter or Measurement.
        val parameterSectionType = parameterSection?.let { rows -> titleOf(rows) } ?: ""
        // A missing section counts as not blank.
        val sectionBlank = parameterSection?.let { p -> isBlank(p) } ?: false

        // layoutFor searches make plus nickname for the maker and series, model and nickname for
        // the model.
        val parameterLayout = layoutFor(parameterSection, "$make $unitName", "$series $model $unitName")

        val batteryName = t("Batteries")
        val batteryQty = ChartImport.quantity(t("Tot Qty"))
        // When there is no 'Batt Date' label, the 'Date' cell in the row holding 'Batteries' is
        // used.
        val dateCode = t("Batt Date").ifBlank { cellAfterInRow(header, "Batteries", "Date") }
        val installedOn = t("Inst Date")
        // One-character connection values are treated as empty.
        val battConn = t("Batt Conn").let { if (it.length <= 1) "" else it }
        // The location comes from the merged-cell grid of the first table.
        val batteriesNote = underBatteries(text.grids.getOrNull(0) ?: emptyList())
        val battery = BatterySystem(
            model = batteryName, totalQuantity = batteryQty,
            dateCode = dateCode, installedOn = installedOn,
            location = batteriesNote, connectionType = battConn)

        // Keeps insertion order and stores only labels that have a non-blank value, under fixed
        // ids.
        val network = LinkedHashMap<String, String>()
        listOf("generex_sn" to "Generex SN", "generex_ip" to "Generex IP",
            "generex_gateway" to "Gen Gateway", "generex_subnet" to "Gen Subnet",
            "rmti_ip" to "RMTI IP", "rmti_mac" to "RMTI MAC",
            "rmti_gateway" to "RMTI Gateway", "rmti_subnet" to "RMTI Subnet"
        ).forEach { (k, label) -> t(label).takeIf { it.isNotBlank() }?.let { network[k] = it } }

        val serial = t("Serial #", "UPS Serial")
        // Either rating may come back null; see ratings.
        val (kva, kw) = ratings(t("kVA"), t("kW"))
        // Two cases warn. kVA "100" with kW "20" keeps the kVA and drops the kW, giving the first
        // warning. kVA "100" with kW "200" clears both, giving the second warning.
        if (t("kW").isNotBlank() && kw == null && kva != null) warn.add(
            "kW rating '${t("kW")}' does not fit the ${fmtRating(kva)} kVA rating; left blank, check the unit record")
        else if (t("kW").isNotBlank() && t("kVA").isNotBlank() && kw == null && kva == null)
            warn.add("kVA rating '${t("kVA")}' and kW rating '${t("kW")}' do not fit each other; both left blank, check the unit record")
        // UPS notes are read first, with PDU notes as the fallback.
        val notes = t("UPS Notes", "PDU Notes")
        // When phases() returns 0, the phase count falls back to ReportTokens.phaseNamed on the
        // Config text.
        val baseUnit = UpsUnit(
            id = unitId(customerName, unitName, serial),
            nickname = unitName, make = make, series = series, model = model,
            serialNumber = serial, kva = kva, kw = kw,
            inputVoltage = t("Input"), outputVoltage = t("Output"),
            phases = phases(t("Phase", "Phases")).takeIf { it > 0 } ?: ReportTokens.phaseNamed(t("Config")),
            configuration = t("Config"),
            manufacturedOn = t("Mfg. date", "Mfg. Date"), installedOn = t("Installed"),
            locationInSite = t("Loc"), battery = battery,
            airFilterSize = t("Air filters").substringAfter(")").trim(),
            // '(2) ...' — the number in brackets is the filter quantity
            airFilterQuantity = Regex("\\((\\d+)\\)").find(t("Air filters")).let {
                // "(2) 16x20x1" gives quantity 2 and size "16x20x1". With no brackets, the
                // quantity is 0 and the whole text is the size.
                it?.groupValues?.get(1)?.toIntOrNull() ?: 0
            },
            notes = notes, parameterLayout = parameterLayout,
            network = network)

        // Any PDU readings block among the tables is enough to read the report as a PDU.
        val pduBlocks = tables.any { PduImport.isBlock(it) }
        // Otherwise Pdu.detect decides from the unit, the job line and the 'ID / other' cell.
        val isPdu = pduBlocks || Pdu.detect(baseUnit, base, t("ID / other")) == UnitKind.PDU
        // A PDU unit is forced to the "generic" layout and the PDU kind id.
        val unit = if (isPdu) baseUnit.copy(parameterLayout = "generic", kind = UnitKind.PDU.id) else baseUnit
        val pdus = when {
            !isPdu -> emptyList()
            // Sections are built from the tables, the raw document.xml (empty when it cannot be
            // read) and the table XMLs whose first row is a PDU title.
            pduBlocks -> PduImport.sections(
                tables,
                runCatching { OpcPackage.read(docx).text("word/document.xml") }.getOrDefault(""),
                text.tableXmlsWhere { first, _ -> PduImport.isTitle(first) })
            else -> Pdu.sectionsFor(unit, base, t("ID / other"))
        }

        // the narrative table is the one with a cell starting "Service Notes"
        val narrative = tables.firstOrNull { c ->
            c.any { line ->
                line.any { cell -> cell.startsWith("Service Notes") }
            }
        }
        // A missing narrative table gives empty ServiceNotes.
        val serviceNotes = parseNotes(narrative)
        val custReco = sectionAfter(narrative, "Customer Recommendations")
        val actionReq = sectionAfter(narrative, "Action Required")

        // A blank section, or no section at all, gives no parameters.
        val p = when {
            // a table with no digits below its title carries no readings
            sectionBlank -> emptyMap()
            // This layout is read by the fixed positions in g9000Map, which give nothing when the
            // anchor cells do not match.
            parameterLayout == "toshiba-g9000" -> parameterSection?.let(::g9000) ?: emptyMap()
            // Every other layout, including "generic", is read through ParameterLayouts grid
            // positions. Only the two menu-code layouts fall through to byMenuCode.
            parameterLayout != "toshiba-4400" && parameterLayout != "toshiba-1600" ->
                parameterSection?.let { labelGrid(it, parameterLayout) } ?: emptyMap()
            else -> parameterSection?.let(::byMenuCode) ?: emptyMap()
        }

        // A filled-in table that no layout could read is kept as its XML.
        val legacyXml = if (p.isEmpty() && parameterSection != null && parameterSectionType.isNotBlank() &&
            parameterSection.flatten().count { it.isNotBlank() } > 30)
            // Prefers the first table-section chain, then the XML of the table containing the
            // title text, else "".
            tableChains.firstOrNull() ?: text.tableXmlContaining(parameterSectionType) ?: ""
        else ""
        // PDU visits skip this warning; their parameter XML is dropped when the Visit is built.
        if (!isPdu && legacyXml.isNotBlank())
            warn.add("Parameters table '$parameterSectionType' kept as-is (no layout for it); values must be edited in Word")

        // Chains that passed the parameter test take precedence over the generic table sections.
        val parameterSectionXml = if (parameterChains.isNotEmpty()) parameterChains else tableChains
        if (!isPdu && parameterSectionXml.size > 1) warn.add(
            "${parameterSectionXml.size} parameter tables carried over; readings fill the first ('$parameterSectionType'), the others print as-is")
        // The legacy XML when there is one, else the first parameter chain.
        val legacyOrFirst = legacyXml.ifBlank { parameterSectionXml.firstOrNull() ?: "" }

        // The checklist table is found by a cell that is exactly "Service Checklist" after
        // trimming.
        val ckTable = tables.firstOrNull { c -> c.any { r -> r.any { it.trim() == "Service Checklist" } } }
        val checklist = when {
            // A PDU always gets blank entries for its unit, even when a checklist table exists.
            isPdu -> Checklist.blankEntriesFor(unit)
            ckTable != null -> parseChecklist(ckTable, warn)
            else -> Checklist.blankEntries()
        }

        // Workbook i is paired with caption i. A missing caption is "", and the string letter then
        // falls back to the index.
        val chartStrings = text.chartWorkbooks.withIndex().flatMap { (i, xlsx) ->
            stringsFromWorkbook(xlsx, i, text.chartCaptions.getOrNull(i) ?: "")
        }
        val strings = if (isPdu) emptyList()
        else ChartImport.uniqueLabels(ChartImport.realStrings(chartStrings))
        // Only the first matching warning of these three is added.
        if (strings.size < chartStrings.size)
            warn.add("The template's sample battery chart was left in the report; no battery test read from it")
        else if (chartStrings.any { ChartImport.sampleRows(it).isNotEmpty() })
            warn.add("Rows of the template's sample battery chart were left below the real readings; they were not read as batteries")
        else if (text.chartWorkbooks.isNotEmpty() && strings.isEmpty())
            warn.add("Chart workbooks present but no battery data read")

        // The Y/N answers under the 'One Line' row of the header.
        val headerFlags = linkedMapOf<String, String>()
        val questions = listOf(
            "one_line" to "One Line",
            "bypass"   to "Bypass",
            "stickers" to "TC Stickers",
            "breakers" to "Breakers")
        // labelRow is -1 when no row has 'One Line'. valueRow is then ignored, because the text
        // branch checks labelRow first.
        val labelRow = header.indexOfFirst { row -> row.any { norm(it) == norm("One Line") } }
        val valueRow = header.getOrNull(labelRow + 1)
        // read by grid column first; falls back to the text rows when the grid gives no answer
        val layoutAnswers = flagsByGrid(text.grids.getOrNull(0) ?: emptyList(), questions)
        // Grid answers win outright. The text rows are read only when the grid gives null.
        when {
            layoutAnswers != null -> headerFlags.putAll(layoutAnswers)
            labelRow < 0 || valueRow == null -> {}
            else -> {
                // Keeps only the questions whose label is in the label row, sorted by that label's
                // column.
                val asked = questions.filter { (_, lbl) ->
                    header[labelRow].any { norm(it) == norm(lbl) } }
                    .sortedWith(Comparator { a, b ->
                        val ai = header[labelRow].indexOfFirst { norm(it) == norm(a.second) }
                        val bi = header[labelRow].indexOfFirst { norm(it) == norm(b.second) }
                        ai.compareTo(bi) })
                // run is the first Y/N cell and the Y/N cells that directly follow it. Label row
                // [One Line, Bypass, TC Stickers, Breakers] with values ["", "Y", "N", "Y", "N/A"]
                // gives a run of four, assigned in label order.
                val run = valueRow.indexOfFirst { it.trim().uppercase() in YN }
                    .let { i -> if (i < 0) emptyList()
                        else valueRow.drop(i).map { it.trim() }
                            .takeWhile { it.uppercase() in YN } }
                // a full run of answers is matched in label order; otherwise look below each label
                if (run.size >= asked.size) asked.forEachIndexed { i, (k, _) -> headerFlags[k] = run[i] }
                else asked.forEach { (k, l) -> below(header, l)?.let { headerFlags[k] = it } }
            } }
        // Stored only when a Y/N answer sits in the window below the label.
        below(header, "Batt Monitor")?.let { headerFlags["batt_monitor"] = it }
        // The same label serves as row marker and label, so this reads the cell to the right of
        // 'Batt Conn' in its own row. It is kept only when it has 1 to 24 characters.
        cellAfterInRow(header, "Batt Conn", "Batt Conn").let { if (it.isNotBlank() && it.length <= 24) headerFlags["batt_conn"] = it }
        // a kVA/kW cell holding words instead of a number is kept as text
        for ((k, l) in listOf("kva_text" to "kVA", "kw_text" to "kW")) {
            val v = t(l)
            // Only short text with no digit is kept, such as a word entered where a number was
            // expected.
            if (v.isNotBlank() && v.length <= 24 && v.none { it.isDigit() }) headerFlags[k] = v
        }

        // Empty summary, recommendation and action fields get fixed default texts.
        val visit = Visit(
            id = "imp-$seq-$key",
            unitId = unit.id,
            jobNumber = jobNumber,
            contractNumber = contractNr,
            jobSummary = t("Job Summary").ifBlank { "Preventative Maintenance" },
            startedAt = started ?: "",
            engineers = listOf(t("Lead Eng 1"), t("Eng 2"), t("Eng 3")).filter { it.isNotBlank() },
            manager = t("Mgr."),
            site = site, unit = unit,
            previousActionRequired = t("Previous Action Required"),
            serviceNotes = if (isPdu) serviceNotes.copy(batteries = "") else serviceNotes,
            customerRecommendations = custReco.ifBlank { "No Recommendations" },
            actionRequired = actionReq.ifBlank { "No Action Required" },
            estimatedRuntime = t("~ Runtime", "~ Run Time"),
            headerFlags = headerFlags,
            parameters = if (isPdu) mapOf() else p,
            legacyParameterTableXml = if (isPdu) "" else legacyOrFirst,
            parameterTablesXml = if (isPdu) listOf() else parameterSectionXml,
            checklist = checklist,
            stringTests = strings,
            decibelLevel = t("Decibel Level"),
            memo = t("Memo"),
            trackChanges = text.trackChanges,
            pdus = pdus)

        // For example: "Read as a PDU visit with 2 PDUs from its readings blocks".
        if (isPdu) warn.add("Read as a PDU visit with ${pdus.size} PDU${if (pdus.size == 1) "" else "s"}" +
            if (pduBlocks) " from its readings blocks" else "")

        return Result(visit, warn)
    }

    /**
     * Each cell, value cells included, becomes a key for the cell to its right, or for "" at the
     * end of the row. Rows are scanned top-down and the first occurrence of a key wins. Normalised
     * keys longer than 28 characters are skipped.
     */
    private fun labelMap(table: List<List<String>>): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        for (row in table) {
            for (i in row.indices) {
                val k = norm(row[i])
                if (k.isNotEmpty() && k.length <= 28 && !m.containsKey(k)) m[k] = row.getOrNull(i + 1) ?: ""
            }
        }
        return m
    }

    // the value right of the n-th cell carrying this label
    private fun nth(table: List<List<String>>, label: String, n: Int): String {
        // n is 0-based and counts matching label cells across rows in reading order.
        var seen = 0
        for (row in table) {
            for (i in row.indices) {
                if (norm(row[i]) == norm(label)) {
                    if (seen == n) return row.getOrNull(i + 1)?.trim() ?: ""
                    seen++
                }
            }
        }
        // There are fewer than n+1 matching labels.
        return ""
    }

    // the cell right of `label` in the first row that contains `rowMarker`
    private fun cellAfterInRow(table: List<List<String>>?, rowMarker: String, label: String): String {
        // Returns "" when no row has the marker or the label is not in that row.
        val row = table?.firstOrNull { r -> r.any { norm(it) == norm(rowMarker) } } ?: return ""
        val i = row.indexOfFirst { norm(it) == norm(label) }
        return if (i >= 0) row.getOrNull(i + 1)?.trim() ?: "" else ""
    }

    // the first Y/N answer in the row below the label, looking one column left to two right
    private fun below(table: List<List<String>>, label: String): String? {
        // Only the first row containing the label is used. Any later occurrence is ignored.
        for (ri in table.indices) {
            val ci = table[ri].indexOfFirst { norm(it) == norm(label) }
            if (ci >= 0) {
                val next = table.getOrNull(ri + 1) ?: return null
                // The window is four cells, from column ci-1 to ci+2 of the next row. Cells past
                // either edge are skipped by getOrNull.
                return (ci - 1..ci + 2).mapNotNull { next.getOrNull(it) }
                    .map { it.trim() }.firstOrNull { it.uppercase() in YN }
            }
        }
        return null
    }

    // Reads the Y/N flags by grid column under the 'One Line' row; null when the grid gives no usable answer.
    internal fun flagsByGrid(grid: List<List<DocxText.GridCell>>,
                             labels: List<Pair<String, String>>): Map<String, String>? {
        // Works on grid columns (col), so merged cells line up with their labels even when text
        // cell counts differ between rows.
        val li = grid.indexOfFirst { r -> r.any { c -> norm(c.text) == norm("One Line") } }
        if (li < 0 || grid.getOrNull(li + 1) == null) return null
        val labCells = grid[li]; val valRow = grid[li + 1]
        val flags = LinkedHashMap<String, String>()
        for ((key, label) in labels) {
            // A label absent from the label row is skipped, not treated as failure.
            val col = (labCells.firstOrNull { norm(it.text) == norm(label) } ?: continue).col
            // The answer must be a cell that starts at the label's column rather than continuing a
            // merge. A missing cell makes the whole result null.
            val cell = valRow.firstOrNull { it.col == col && !it.continued } ?: return null
            val a = cell.text.trim()
            // An empty answer is skipped. Any answer that is not Y/N makes the result null, so the
            // text-row fallback runs.
            if (a.isEmpty()) continue
            if (a.uppercase() !in YN) return null
            flags[key] = a
        }
        // No answers at all also gives null.
        return flags.takeIf { it.isNotEmpty() }
    }

    // The text below the value of 'Batteries', found in the first later row where the label column is merged on.
    internal fun underBatteries(grid: List<List<DocxText.GridCell>>): String {
        // Only the first row containing a 'Batteries' cell is considered.
        val ri = grid.indexOfFirst { row -> row.any { norm(it.text) == "batteries" } }
        if (ri < 0) return ""
        val row = grid[ri]
        val li = row.indexOfFirst { norm(it.text) == "batteries" }
        val label = row[li]
        val value = row.getOrNull(li + 1) ?: return ""
        for (r in grid.drop(ri + 1)) {
            // Walks down while the label column is a vertically merged continuation. The first row
            // whose value-column cell starts fresh gives the text. A row where the merge ends, or
            // where the value column is missing, gives "".
            if (r.firstOrNull { it.col == label.col }?.continued != true) return ""
            val cell = r.firstOrNull { it.col == value.col } ?: return ""
            if (!cell.continued) return cell.text.trim()
        }
        return ""
    }

    // Positions (0-based) of the G9000 readings, or none when an anchor label is not where expected.
    fun g9000Positions(table: List<List<String>>): Map<Pair<Int, Int>, String> {
        // Every anchor must hold the expected letters. For example, cell (4,3) must read like
        // "Bypass A-B", which reduces to "bypassab".
        if (g9000Anchors.any { (rc, exp) ->
                letters(table.getOrNull(rc.first)?.getOrNull(rc.second) ?: "") != exp }) return emptyMap()
        // Converts to 0-based positions and drops cells the table does not have: (5 to 2) for
        // bypass_volts becomes (4,1).
        return g9000Map.mapKeys { (rc, _) -> (rc.first - 1) to (rc.second - 1) }
            .filterKeys { (r, c) -> table.getOrNull(r)?.getOrNull(c) != null }
    }

    // 1-based (row, column) → reading id
    private val g9000Map = mapOf(
        // row 2
        (2 to 2) to "load_on_inv", (2 to 4) to "bat_op", (2 to 6) to "load_on_byp",
        (2 to 8) to "overload", (2 to 10) to "lcd_fault", (2 to 12) to "ups_fault",
        // row 5
        (5 to 2) to "bypass_volts", (5 to 3) to "bypass_hz", (5 to 5) to "bypass_ab",
        (5 to 6) to "bypass_ab_hz", (5 to 8) to "dc_pc", (5 to 9) to "dc_cn",
        (5 to 12) to "remote_local", (5 to 15) to "event",
        // row 6
        (6 to 2) to "input_volts", (6 to 3) to "input_hz", (6 to 5) to "bypass_bc",
        (6 to 8) to "output_ab", (6 to 9) to "output_ab_hz", (6 to 12) to "time_updated",
        // row 7
        (7 to 2) to "battery_volts", (7 to 3) to "battery_amps", (7 to 5) to "bypass_ca",
        (7 to 8) to "output_bc", (7 to 12) to "date_correct",
        // row 8
        (8 to 2) to "output_volts", (8 to 3) to "output_amps", (8 to 5) to "input_ab",
        (8 to 6) to "input_ab_hz", (8 to 8) to "output_ca",
        // row 9
        (9 to 3) to "input_bc", (9 to 6) to "output_kw", (9 to 7) to "output_load_percent",
        (9 to 8) to "pf",
        // row 10
        (10 to 3) to "input_ca", (10 to 6) to "current_a", (10 to 7) to "current_a_percent",
        (10 to 8) to "pf_lead_lag",
        // row 11
        (11 to 3) to "battery_volts2", (11 to 4) to "battery_amps2",
        (11 to 6) to "current_b", (11 to 7) to "current_b_percent",
        // row 12
        (12 to 4) to "battery_remain", (12 to 6) to "current_c", (12 to 7) to "current_c_percent",
        (12 to 10) to "batt_op_times", (12 to 11) to "batt_op_hms")

    // 0-based cells whose letters must match for the G9000 positions to apply
    private val g9000Anchors = listOf((4 to 0) to "bypass", (5 to 0) to "input",
        (6 to 0) to "battery", (7 to 0) to "output", (4 to 3) to "bypassab")

    /**
     * Empty when the anchors fail. Blank cells are left out.
     */
    private fun g9000(table: List<List<String>>): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for ((rc, key) in g9000Positions(table)) {
            val v = table.getOrNull(rc.first)?.getOrNull(rc.second)?.trim() ?: continue
            if (v.isNotBlank()) out[key] = v
        }
        return out
    }

    // The 4400 and 1600 tables are read by their printed menu codes.
    internal fun byMenuCode(table: List<List<String>>): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for ((rc, key) in menuPositions(table)) {
            // Direct indexing is in range because menuPositions only yields existing cells.
            val v = table[rc.first][rc.second].trim()
            if (v.isNotBlank()) out[key] = v
        }
        return out
    }

    /**
     * Returns (row, column) of each value cell with its reading key, in row order. One row can
     * contribute both code-based and label-based keys.
     */
    fun menuPositions(table: List<List<String>>): List<Pair<Pair<Int, Int>, String>> {
        val found = mutableListOf<Pair<Pair<Int, Int>, String>>()
        for (p in table.indices) {
            val row = table[p]
            // a three-digit code, its label, then the value; codes after a measured-value label are skipped
            var q = 0
            while (q < row.size) {
                val c = row[q].trim()
                val lbl = letters(row.getOrNull(q - 1) ?: "")
                val head = letters(row.getOrNull(q + 1) ?: "")
                // A code next to these labels is not read as a menu code. Those values are picked
                // up by the labelled pass below.
                val ownNumber = lbl == "totalbatteryvoltage" || lbl == "totalcurrent" ||
                    lbl.startsWith("acripplecurrent") || head.startsWith("battins")
                when {
                    // Row ["101", "Output Voltage", "480"] gives (p,2) → "m101". The scan then
                    // jumps past the value cell.
                    c.matches(Regex("\\d{3}")) && q + 2 < row.size && !ownNumber -> {
                        found += (p to (q + 2)) to ("m$c"); q += 3
                    }
                    else -> q++
                }
            }
            // labelled cells without a code: the value is the next cell
            for (q in row.indices) {
                val lbl = row[q].trim()
                val lb = letters(lbl)
                // A label in the last cell has no value cell and is skipped.
                if (q + 1 >= row.size) continue
                val key = when {
                    lb == "totalbatteryvoltage" -> "meas_total_volts"
                    lb == "totalcurrent" -> "meas_total_current"
                    // The phase digit is the label's last character: "AC Ripple Current 2" gives
                    // meas_ripple_2.
                    lb.startsWith("acripplecurrent") && lbl.last().isDigit() -> "meas_ripple_${lbl.last()}"
                    lb.startsWith("reviewoperationrecords") -> "op_records"
                    lb.startsWith("reviewfault") -> "fault_records"
                    lb.startsWith("battinsdate") -> "batt_ins_date"
                    else -> null
                }
                if (key != null) found += (p to (q + 1)) to key
            }
        }
        return found
    }

    // Parses the kVA and kW ratings; a kW that does not fit the kVA is dropped.
    internal fun ratings(kvaText: String, kwText: String): Pair<Double?, Double?> {
        // Removes commas and takes the first number, then looks at the letters. "1,500 W" for kW
        // gives 1500 with unit "w", which equals "kw" without its first letter, so the result is
        // 1.5. A unit starting with "m" multiplies by 1000, one starting with "k" or no unit keeps
        // the number, and any other unit gives null.
        fun parse(t: String, kilo: String): Double? {
            val c = t.trim().lowercase().replace(",", ""); val n = Regex("(\\d+(?:\\.\\d+)?)").find(c)?.groupValues?.get(1)?.toDoubleOrNull() ?: return null
            val u = c.replace(Regex("[^a-z]"), "")
            return when { u.startsWith("m") -> n * 1000; u.startsWith("k") || u.isEmpty() -> n
                u == kilo.drop(1) -> n / 1_000  // plain watts or volt-amperes
                else -> null }
        }
        // Zero and negative ratings become null.
        var kva = parse(kvaText, "kva")?.takeIf { it > 0.0 }
        var kw = parse(kwText, "kw")?.takeIf { it > 0.0 }
        if (kva != null && kw != null) {
            // a kW written in watts is scaled down when that makes it fit
            if (kw > kva * 1.05 && kw / 1000.0 in kva * 0.5..kva * 1.05) kw = kw / 1000.0
            // A kW still above 105% of the kVA clears both ratings.
            if (kw > kva * 1.05) { kva = null; kw = null }
                // kW is kept only between half and all of the kVA
                else if (kw < kva * 0.5) kw = null
        }
        return kva to kw
    }

    /**
     * 100.0 prints as "100" and 7.5 as "7.5".
     */
    private fun fmtRating(d: Double) = if (d == Math.floor(d)) d.toLong().toString() else d.toString()

    private fun letters(s: String) = s.lowercase().replace(Regex("[^a-z]"), "")

    /**
     * The first non-blank value for a key wins when a layout lists several positions for it.
     */
    private fun labelGrid(table: List<List<String>>, layout: String): Map<String, String> {
        val p = mutableMapOf<String, String>()
        for ((rc, key) in ParameterLayouts.gridPositions(table, layout)) {
            val v = table.getOrNull(rc.first)?.getOrNull(rc.second)?.trim()
            if (!v.isNullOrBlank() && key !in p) p[key] = v
        }
        return p
    }

    private fun parseChecklist(table: List<List<String>>, warnings: MutableList<String>): List<ChecklistEntry> {
        // match by text: the full normalised prefix, else the first 12 characters
        val byText = Checklist.items.associateBy { norm(it.text).take(24) }
        val found = LinkedHashMap<String, ChecklistEntry>()
        table.forEach { row ->
            var i = 0
            // Reads a row as label/answer pairs in cells 0/1, 2/3 and so on. A trailing odd cell
            // is ignored.
            while (i + 1 < row.size) {
                val key = norm(row[i]).take(24)
                // The 12-character fallback is never tried with an empty key.
                val item = byText[key] ?: Checklist.items.firstOrNull { norm(it.text).take(12) == key.take(12) && key.isNotEmpty() }
                // A later row naming the same item overwrites the earlier answer.
                if (item != null) found[item.id] = ChecklistEntry(item.id, row[i + 1].trim())
                i += 2
            }
        }
        // The result always follows Checklist.items order. Items not found get blank entries.
        return Checklist.items.map { found[it.id] ?: ChecklistEntry(it.id) }
    }

    private fun stringsFromWorkbook(xlsx: ByteArray, index: Int, caption: String): List<StringTest> {
        val s = DocxText.sheetRows(xlsx)
        // first row is the header; a row counts only when its jar has a digit and B and C are numbers
        if (s.size < 2) return emptyList()
        // A row is dropped unless A has a digit and B and C parse as numbers. D defaults to 0.0.
        val chartRows = s.drop(1).mapNotNull { r ->
            ChartImport.Row(r["A"]?.takeIf { it.any(Char::isDigit) } ?: return@mapNotNull null,
                r["B"]?.toDoubleOrNull() ?: return@mapNotNull null,
                r["C"]?.toDoubleOrNull() ?: return@mapNotNull null,
                r["D"]?.toDoubleOrNull() ?: 0.0)
        }
        // A caption like "String B" names the string. Otherwise index 0 gives A, 1 gives B, and so
        // on.
        val letter = Regex("String\\s+([A-Z])").find(caption)?.groupValues?.get(1)
            ?: ('A' + index).toString()
        return ChartImport.strings(chartRows, letter)
    }

    // Keyed by the serial when there is one, else by customer and nickname.
    fun unitId(customer: String, nickname: String, serial: String): String {
        // With a usable serial, the id depends only on the normalised serial, so the same serial
        // maps to the same unit across customers.
        val key = if (UnitIdentity.idSerial(serial).isNotBlank()) "sn:" + norm(serial)
            else "cn:" + norm(customer) + "|" + norm(nickname)
        return "u-" + sha(key).take(12)
    }

    /**
     * Lowercase hex, two characters per digest byte.
     */
    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun parseDate(s: String): String? {
        // Collapses spaces and rewrites a trailing "p.m." or "pm" as " PM", so "2:30 p.m." becomes
        // "2:30 PM".
        val t = s.trim().replace(Regex("\\s+"), " ")
            .replace(Regex("(?i)\\s*(a|p)\\.?m\\.?$")) { " " + it.groupValues[1].uppercase() + "M" }
        for (f in reportDate) {
            // A date-time is tried before a plain date, which becomes midnight. The ISO result
            // looks like "2023-03-14T14:30".
            try { return LocalDateTime.parse(t, f).toString() } catch (_: Throwable) {}
            try { return LocalDate.parse(t, f).atStartOfDay().toString() } catch (_: Throwable) {}
        }
        return null
    }

    // Splits the service-notes cell into its labelled parts; a "Battery replacement:" or
    // "Start-up:" cell goes whole into the batteries note.
    private fun parseNotes(table: List<List<String>>?): ServiceNotes {
        // DOT_MATCHES_ALL lets the note after the colon span several lines.
        val roleSentence = Regex("^(Battery replacement|Start-up)\\s*:\\s*(.+)$", RegexOption.DOT_MATCHES_ALL)
        table?.flatten()?.firstNotNullOfOrNull { roleSentence.find(it.trim()) }?.let {
            return ServiceNotes(batteries = it.groupValues[2].trim())
        }
        // Candidate cells mention Inspection together with Batteries or Measurements.
        val candidates = table?.flatten()?.filter { it.contains("Inspection") && (it.contains("Batteries") || it.contains("Measurements")) } ?: emptyList()
        // Prefers a cell with "Inspection:". Otherwise the longest candidate is used.
        val cell = candidates.firstOrNull { it.contains("Inspection\\s*:".toRegex()) }
            ?: candidates.maxByOrNull { it.length } ?: return ServiceNotes()
        // Takes the text after the first occurrence of the label, up to the earliest following
        // label found after it, and strips a leading colon. For "Inspection: ok Measurements:
        // fine", 'Inspection' gives "ok".
        fun of(label: String, next: List<String>): String {
            val s = cell.indexOf(label); if (s < 0) return ""
            val from = s + label.length
            val e = next.mapNotNull { n -> cell.indexOf(n, from).takeIf { it >= 0 } }.minOrNull() ?: cell.length
            return cell.substring(from, e).trim().trimStart(':').trim()
        }
        // Prefers the full "Measurements and adjustments" heading and falls back to bare
        // "Measurements".
        return ServiceNotes(
            of("Inspection", listOf("Measurements", "Batteries", "Checklist")),
            of("Measurements and adjustments", listOf("Batteries", "Checklist")).ifBlank { of("Measurements", listOf("Batteries", "Checklist")) },
            of("Batteries", listOf("Battery outlook", "Event log", "Checklist")),
            of("Checklist", emptyList()),
            of("Battery outlook", listOf("Event log", "Checklist")),
            of("Event log", listOf("Checklist")))
    }

    // The first non-blank cell in the row after the heading.
    private fun sectionAfter(table: List<List<String>>?, heading: String): String {
        if (table == null) return ""
        // The heading must begin a trimmed cell.
        val row = table.indexOfFirst { l -> l.any { it.trim().startsWith(heading) } }
        if (row < 0) return ""
        // Returns "" when there is no next row or that row is all blank.
        return table.getOrNull(row + 1)?.firstOrNull { it.isNotBlank() }?.trim() ?: ""
    }

    /**
     * Answers are compared after uppercasing, so "y" and "n/a" also count.
     */
    private val YN = setOf("Y", "N", "N/A", "NA", "YES", "NO")

    // A parameter table: not the customer, scope or checklist table; titled 'Parameter…' or
    // 'Measurement…', or untitled with at least six reading words in it.
    fun looksLikeParameterTable(firstRow: String, all: String): Boolean {
        val first = firstRow.trim()
        // Exclusions are checked first, so a customer, scope or checklist table never counts even
        // when titled.
        if (first.startsWith("Customer") || all.contains("Scope of Work") ||
            all.contains("Service Checklist") || all.contains("SERVICE  CHECKLIST")) return false
        if (notReadings.containsMatchIn(first)) return false
        if (first.contains("Parameter", true) || first.contains("Measurement", true)) return true
        // A first row of three characters or fewer counts as untitled.
        val untitled = first.isBlank() || first.length <= 3
        return untitled && readingWords.findAll(all).count() >= 6
    }

    fun titleOf(table: List<List<String>>): String =
        table.firstOrNull()?.firstOrNull { it.contains("Parameter", true) || it.contains("Measurement", true) }?.trim() ?: ""

    // true when no cell below the first row holds a digit
    fun isBlank(table: List<List<String>>): Boolean =
        table.drop(1).flatten().none { c -> c.any { it.isDigit() } }

    /**
     * Order matters: for a blank table, the model-name checks run before any title check. Content
     * checks run only after all title checks.
     */
    fun layoutFor(paramsTable: List<List<String>>?, name: String, model: String): String {
        val title = paramsTable?.let(::titleOf) ?: ""
        val blank = paramsTable != null && isBlank(paramsTable)
        val toshiba = Regex("(?i)toshiba|tosh").containsMatchIn(name)
        return when {
            // a blank Toshiba table is named by the unit's model
            blank && toshiba && Regex("(?i)\\b(g?9000|G9)").containsMatchIn(model) -> "toshiba-g9000"
            blank && toshiba && model.contains("4400") -> "toshiba-4400"
            blank && toshiba && model.contains("1600") -> "toshiba-1600"
            // Any title containing "9000" selects this layout, whatever the maker name.
            title.contains("9000") -> "toshiba-g9000"
            title.contains("4400") -> "toshiba-4400"
            title.contains("1600") -> "toshiba-1600"
            title.contains("Eaton Blade", true) || title.contains("BladeUPS", true) -> "eaton-blade"
            title.contains("MGE") || title.contains("Bypass Tie") -> "mge-8000-btc"
            title.contains("610") || title.contains("600 / 610") -> "liebert-610"
            title.contains("N-Power", true) || title.contains("NPower", true) -> "liebert-npower"
            // The remaining checks look at cell text anywhere in the table, not only the title.
            paramsTable?.any { r -> r.any { it.contains("Preferred Source", true) } } == true -> "liebert-sts"
            paramsTable?.any { r -> r.any { it.contains("V12 V23 V31") } } == true -> "powerware-9390"
            // no table at all: a Toshiba is still named by its model
            paramsTable == null && toshiba && Regex("(?i)\\b(g?9000|G9)").containsMatchIn(model) -> "toshiba-g9000"
            paramsTable == null && toshiba && model.contains("4400") -> "toshiba-4400"
            paramsTable == null && toshiba && model.contains("1600") -> "toshiba-1600"
            else -> "generic"
        }
    }

}

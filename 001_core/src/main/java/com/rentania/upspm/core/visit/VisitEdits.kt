package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.RuntimeAuto
import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.HoursChecklist
import com.rentania.upspm.core.time.Stamps
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/**
 * Setters for text applied at a dot-separated field path of a visit or its repair notes.
 *
 * Applies one edit op to a visit and returns the changed copy. Nearly every op ends in
 * refreshed(ctx), so derived state is rebuilt after each change. Any unknown op, path or value
 * ends in bad(...). User text is cut to 20–60 characters in those messages.
 */
object VisitEdits {
    /**
     * Keys are the exact dot paths a caller sends, and each setter returns a new Visit built with
     * copy. A path with no entry here has no setter, so adding a field means adding its path here.
     */
    private val FIELDS: Map<String, (Visit, String) -> Visit> = buildMap {
        put("jobNumber") { v, s -> v.copy(jobNumber = s) }
        put("contractNumber") { v, s -> v.copy(contractNumber = s) }
        put("jobSummary") { v, s -> v.copy(jobSummary = s) }
        put("previousActionRequired") { v, s -> v.copy(previousActionRequired = s) }
        put("manager") { v, s -> v.copy(manager = s) }
        put("memo") { v, s -> v.copy(memo = s) }
        put("decibelLevel") { v, s -> v.copy(decibelLevel = s) }
        put("notTested") { v, s -> v.copy(notTested = s) }
        put("revisionNote") { v, s -> v.copy(revisionNote = s) }
        put("aiInstructions") { v, s: String -> v.copy(aiInstructions = s) }
        // Only the engineer slots 0, 1 and 2 get paths, so "engineers.3" has no setter.
        for (i in 0..2) put("engineers.$i", engineer(i))
        put("site.customerName", site { x, s -> x.copy(customerName = s) })
        put("site.address", site { x, s -> x.copy(address = s) })
        put("site.address2", site { x, s -> x.copy(address2 = s) })
        put("site.city", site { x, s -> x.copy(city = s) })
        put("site.state", site { x, s -> x.copy(state = s) })
        put("site.zip", site { x, s -> x.copy(zip = s) })
        // Only contacts 0 and 1 get paths, each with four fields, which makes eight site.contacts
        // entries in all.
        for (i in 0..1) {
            put("site.contacts.$i.name", contact(i) { c, s -> c.copy(name = s) })
            put("site.contacts.$i.phone", contact(i) { c, s -> c.copy(phone = s) })
            put("site.contacts.$i.email", contact(i) { c, s -> c.copy(email = s) })
            put("site.contacts.$i.cell", contact(i) { c, s -> c.copy(cell = s) })
        }
        put("unit.nickname", unit { u, s -> u.copy(nickname = s) })
        put("unit.locationInSite", unit { u, s -> u.copy(locationInSite = s) })
        put("unit.make", unit { u, s -> u.copy(make = s) })
        put("unit.series", unit { u, s -> u.copy(series = s) })
        put("unit.model", unit { u, s -> u.copy(model = s) })
        put("unit.serialNumber", unit { u, s -> u.copy(serialNumber = s) })
        put("unit.manufacturedOn", unit { u, s -> u.copy(manufacturedOn = s) })
        put("unit.installedOn", unit { u, s -> u.copy(installedOn = s) })
        put("unit.inputVoltage", unit { u, s -> u.copy(inputVoltage = s) })
        put("unit.outputVoltage", unit { u, s -> u.copy(outputVoltage = s) })
        put("unit.notes", unit { u, s -> u.copy(notes = s) })
        put("unit.airFilterSize", unit { u, s -> u.copy(airFilterSize = s) })
        put("unit.kva", unit { u, s -> u.copy(kva = num(s)) })
        put("unit.kw", unit { u, s -> u.copy(kw = num(s)) })
        put("unit.phases", unit { u, s -> u.copy(phases = num(s)?.toInt() ?: 0) })
        put("unit.airFilterQuantity", unit { u, s -> u.copy(airFilterQuantity = num(s)?.toInt() ?: 0) })
        put("unit.batteriesPerChart", unit { u, s -> u.copy(batteriesPerChart = num(s)?.toInt() ?: 0) })
        put("unit.battery.make", battery { b, s -> b.copy(make = s) })
        put("unit.battery.model", battery { b, s -> b.copy(model = s) })
        put("unit.battery.dateCode", battery { b, s -> b.copy(dateCode = s) })
        put("unit.battery.location", battery { b, s -> b.copy(location = s) })
        put("unit.battery.ampHours", battery { b, s -> b.copy(ampHours = num(s)) })
        put("unit.battery.nominalVolts", battery { b, s -> b.copy(nominalVolts = num(s) ?: 12.0) })
        put("unit.battery.strings", battery { b, s -> b.copy(strings = num(s)?.toInt() ?: 0) })
        put("unit.battery.totalQuantity", battery { b, s -> b.copy(totalQuantity = num(s)?.toInt() ?: 0) })
        // Works on the whole visit rather than through battery { }.
        put("unit.battery.installedOn") { v, s: String ->
            v.copy(unit = v.unit.copy(battery = v.unit.battery.copy(installedOn = s)))
        }
        for (k in listOf("one_line", "bypass", "stickers", "breakers", "batt_monitor", "batt_conn", "batt_monitor_system"))
            // Adding a pair to a map replaces any earlier value under the same key, so setting a
            // flag twice keeps only the last text. Each lambda captures its own k from the loop,
            // so every path writes only its own flag.
            put("headerFlags.$k") { v, s: String -> v.copy(headerFlags = v.headerFlags + (k to s)) }
        for (k in listOf("generex_sn", "generex_ip", "generex_gateway", "generex_subnet", "rmti_ip", "rmti_mac"))
            // These keys go into the unit's network map the same way, so an earlier value under
            // the same key is replaced rather than duplicated.
            put("unit.network.$k", unit { u, s -> u.copy(network = u.network + (k to s)) })
    }

    /**
     * Repair note setters are keyed by bare names with no dot prefix, and they act on ServiceNotes
     * instead of the whole visit.
     */
    private val REPAIR: Map<String, (ServiceNotes, String) -> ServiceNotes> = mapOf(
        "problem" to { n: ServiceNotes, s: String -> n.copy(problem = s) },
        "diagnosis" to { n: ServiceNotes, s: String -> n.copy(diagnosis = s) },
        "work" to { n: ServiceNotes, s: String -> n.copy(work = s) },
        "departure" to { n: ServiceNotes, s: String -> n.copy(departure = s) },
    )

    private val BATTERY_TEST_METHODS: List<String> = listOf("", "load", "runtime", "monitor", "other")

    /**
     * Every field except op has a default, so a serialized op may leave out whatever it does not
     * use. flagged is nullable, which lets a missing value be told apart from an explicit false.
     */
    @Serializable
    data class Op(
        val op: String,
        val path: String = "",
        val value: String = "",
        val id: String = "",
        val label: String = "",
        val second: String = "",
        val to: String = "",
        val link: String = "",
        val group: String = "",
        val jar: Int = 0,
        val index: Int = -1,
        val count: Int = 0,
        val impedance: Double = 0.0,
        val voltage: Double = 0.0,
        val reference: Double = 0.0,
        val flagged: Boolean? = null,
        val on: Boolean = false,
    )

    /** Everything one edit may want, gathered once. */
    class Context(
        val previous: Visit?,
        val carriedFrom: Visit?,
        val unitVisits: List<Visit>,
        val profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        val now: LocalDateTime = LocalDateTime.now(),
        /** The logged-in engineer. */
        val technician: String = "",
        /** The unit as it was when the caller opened the visit; may be null. */
        val unitAtOpen: UpsUnit? = null
    ) {
        // Nanoseconds are dropped so the stamp prints to whole seconds.
        val stamp: String get() = now.withNano(0).toString()

        /** The survey-notes inputs for this edit. */
        fun notesInputs(): NotesDrafts.Inputs = NotesDrafts.Inputs(
            previous = previous,
            carriedFrom = carriedFrom,
            unitVisits = unitVisits,
            profile = profile,
            today = now.toLocalDate()
        )

        /** Survey-note sources excluding the visit being edited. */
        fun notesFrom(v: Visit) =
            listOfNotNull(carriedFrom, previous?.takeIf { it.id != v.id && it.unitId == v.unitId })
    }

    /**
     * Ops fold left to right, so a later op sees every earlier op's result. Photo stamping runs
     * once on the original visit against the final result, not per op, so an edit undone by a
     * later op leaves no stamp change.
     */
    fun apply(visit: Visit, ops: List<Op>, ctx: Context): Visit =
        ops.fold(visit) { v, op -> applyOne(v, op, ctx) }.let { after ->
            // Reconcile photo stamps against the full before/after diff.
            PhotoSync.stamp(visit, after, Stamps.utcNow())
        }

    /** Re-derive the estimate from other visits' runtime tests; UPS visits
     *  only. */
    private fun Visit.refreshed(ctx: Context): Visit =
        if (isPdu) this
        else RuntimeAuto.refresh(
            visit = this,
            profile = ctx.profile,
            previousEstimate = ctx.previous?.estimatedRuntime?.takeIf { it.isNotBlank() },
            carryForward = listOfNotNull(ctx.previous)
        )

    // -------------------------- helpers --------------------------

    private fun bad(message: String): Nothing = throw IllegalArgumentException(message)

    private fun num(s: String): Double? {
        val t = s.trim().replace(',', '.')
        if (t.isEmpty()) return null
        // Blank or whitespace-only input means "cleared" and yields null; any other unparsable
        // text throws instead of being dropped. A comma is read as the decimal point, so "12,5"
        // gives 12.5.
        return t.toDoubleOrNull() ?: bad("\"$s\" is not a number")
    }


    /**
     * Every string test with this label is rewritten, not only the first; a missing label throws
     * rather than silently doing nothing.
     */
    private fun Visit.strings(label: String, f: (StringTest) -> StringTest): Visit {
        val v = this
        if (v.stringTests.none { it.label == label }) bad("There is no String $label on this visit.")
        return v.copy(stringTests = v.stringTests.map { if (it.label == label) f(it) else it })
    }

    private fun Visit.pdu(id: String, f: (PduSection) -> PduSection): Visit {
        val v = this
        if (v.pdus.none { it.id == id }) bad("That PDU is not on this visit any more.")
        return v.copy(pdus = v.pdus.map { if (it.id == id) f(it) else it })
    }

    /**
     * The index is checked against the current findings list, so a stale index from a removed
     * finding throws instead of editing a neighbour.
     */
    private fun Visit.finding(index: Int, f: (Finding) -> Finding): Visit {
        val v = this
        if (index !in v.findings.indices) bad("That finding is not on this visit any more.")
        return v.copy(findings = v.findings.mapIndexed { i, x -> if (i == index) f(x) else x })
    }

    private fun Visit.photo(id: String, f: (Photo) -> Photo): Visit {
        val v = this
        if (v.photos.none { it.id == id }) bad("That photo is no longer on this visit.")
        return v.copy(photos = v.photos.map { if (it.id == id) f(it) else it })
    }


    // --- generic field edits (pure, structural copies) ----------------------

    fun unit(f: (UpsUnit, String) -> UpsUnit): (Visit, String) -> Visit =
        { v, s -> v.copy(unit = f(v.unit, s)) }

    /**
     * Copies both the unit and its battery so that one edit rebuilds the whole path from Visit
     * down to the battery.
     */
    fun battery(f: (BatterySystem, String) -> BatterySystem): (Visit, String) -> Visit =
        { v, s -> v.copy(unit = v.unit.copy(battery = f(v.unit.battery, s))) }

    fun site(f: (Site, String) -> Site): (Visit, String) -> Visit =
        { v, s -> v.copy(site = f(v.site, s)) }

    // Sets the i-th engineer, padding with blanks, then trims trailing blank entries.
    fun engineer(i: Int): (Visit, String) -> Visit = { v, s ->
        val list = v.engineers.toMutableList()
        while (list.size <= i) list.add("")
        list[i] = s
        v.copy(engineers = list.dropLastWhile { it.isBlank() })
    }

    /**
     * Pads with empty Contact() entries up to index i, then applies f to the entry at i. Unlike
     * engineer, it never trims, so padding entries stay in the list.
     */
    fun contact(i: Int, f: (Contact, String) -> Contact): (Visit, String) -> Visit = { v, s ->
        val list = v.site.contacts.toMutableList()
        while (list.size <= i) list.add(Contact())
        list[i] = f(list[i], s)
        v.copy(site = v.site.copy(contacts = list))
    }


    private fun setVisitInstallDate(v: Visit, s: String) = BatteryInstallDate.typed(v, s)

    private fun setVisitHeaderFlag(key: String, v: Visit, s: String) = v.copy(headerFlags = v.headerFlags + (key to s))
    private fun setUpsNetworkEntry(key: String, u: UpsUnit, s: String) =
        u.copy(network = u.network + (key to s))

    private fun applyBatteryImpedance(o: Op, t: StringTest): StringTest {
        // Fails before mapping, so an unknown jar is reported instead of being silently
        // ignored.
        t.jars.firstOrNull { it.jar == o.jar }
            ?: bad("String ${o.label} has no battery ${o.jar}.")
        return t.copy(jars = t.jars.map {
            // The op's voltage is stored as the jar's reading alongside the impedance.
            if (it.jar == o.jar) it.copy(impedanceMilliOhm = o.impedance, voltage = o.voltage) else it
        })
    }

    /**
     * When o.on is true the jar is removed and the rest are renumbered in jar order. For
     * example, removing jar 2 from 1,2,3 leaves 1,2, and the old jar 3 becomes jar 2.
     */
    private fun applyOnOffJars(o: Op, t: StringTest): StringTest {
        if (o.on) {
            // Remove the jar and renumber the rest from 1.
            return t.copy(
                jars = t.jars.filterNot { it.jar == o.jar }
                    .sortedBy { it.jar }
                    .mapIndexed { i, r -> r.copy(jar = i + 1) },
            )
        }
        // Otherwise keep the jar but clear its readings.
        return t.copy(jars = t.jars.map {
            if (it.jar == o.jar) it.copy(voltage = 0.0, impedanceMilliOhm = 0.0) else it
        })
    }

    /**
     * The next number is the highest existing number plus one, so gaps are not filled. Jars 1
     * and 4 give 5, and an empty string starts at 1.
     */
    private fun appendNextJar(t: StringTest): StringTest =
        t.copy(jars = t.jars + JarResult((t.jars.maxOfOrNull { it.jar } ?: 0) + 1, 0.0, 0.0))

    private fun applyReference(o: Op, t: StringTest) =
        t.copy(referenceImpedanceMilliOhm = o.reference)

    // A changed reading loses its recorded source; a blank one is removed.
    private fun applyPduReading(o: Op, s: PduSection): PduSection {
        // The source entry survives only when the new canonical value equals the stored
        // reading. A blank input over a missing reading also counts as unchanged, since
        // orEmpty gives "".
        val canon = if (o.on) PduReads.withUnit(o.path, o.value) else o.value
        return s.copy(
            readings = if (canon.isBlank()) s.readings - o.path
            else s.readings + (o.path to canon),
            sources = if (s.readings[o.path].orEmpty() == canon) s.sources
                      else s.sources - o.path,
        )
    }

    private fun applyPduText(o: Op, s: PduSection): PduSection = when (o.path) {
        "serial"   -> s.copy(serial = o.value)
        "name"     -> s.copy(name = o.value)
        "notes"    -> s.copy(notes = o.value)
        "location" -> s.copy(location = o.value)
        else       -> bad("No PDU field ${o.path.take(60)}")
    }

    /**
     * The id is stored as returned by the lookup, and unknown ids fail.
     */
    private fun applyPduTable(o: Op, s: PduSection) =
        s.copy(tableKind = PduTable.byId(o.value)?.id ?: bad("No PDU table ${o.value.take(60)}"))

    private fun applyPduAttention(o: Op, s: PduSection) =
        s.copy(flags = if (o.on) s.flags + (Pdu.FLAG_ATTENTION to "Y") else s.flags - Pdu.FLAG_ATTENTION)

    private fun dropCarriedSources(s: PduSection): PduSection {
        // Readings whose source is "carried" are removed together with their source entries,
        // so both maps stay keyed alike.
        val carried = s.sources.filterValues { it == Pdu.CARRIED }.keys
        return s.copy(readings = s.readings - carried, sources = s.sources - carried)
    }
    // Changing the kind also resets the report flag.
    private fun applyPhotoKind(o: Op, p: Photo) =
        p.copy(kind = runCatching { PhotoKind.valueOf(o.value) }.getOrNull()
            ?: bad("No photo kind ${o.value.take(40)}"), inReport = null)

    private fun applyPhotoFlag(o: Op, p: Photo) = p.copy(inReport = o.on)
    // A blank value clears the measurement; a comma is taken as the decimal point.
    private fun applyPhotoNumber(o: Op, p: Photo): Photo {
        val t = o.value.trim().replace(',', '.')
        // "1,5" becomes 1.5. NaN and infinities are rejected like any non-number, while empty
        // input clears the measurement.
        val n = if (t.isEmpty()) null else t.toDoubleOrNull()
            ?.takeIf { it.isFinite() } ?: bad("\"${o.value}\" is not a number")
        return p.copy(temperatureC = n)
    }

    private fun applyPhotoVersion(o: Op, p: Photo) = when (o.value) {
        "ENHANCED" -> p.copy(useOriginal = null, useClassic = true)
        "ORIGINAL" -> p.copy(useOriginal = true)
        // AI clears both explicit choices.
        "AI"       -> p.copy(useOriginal = null, useClassic = null)
        else       -> bad("No photo version ${o.value.take(40)}")
    }

    private fun unchangedPhoto(p: Photo): Photo = p


    /**
     * Unknown paths and priority names fail through bad(); shown values are cut to 40 characters.
     * A quantity that num() cannot read becomes 0, not an error.
     */
    private fun updateFindingField(op: Op, f: Finding): Finding = when (op.path) {
        "title" -> f.copy(title = op.value)
        "detail" -> f.copy(detail = op.value)
        "priority" -> f.copy(priority = Priority.entries.firstOrNull { it.name == op.value }
            ?: bad("No priority ${op.value.take(40)}"))
        "partNumber" -> f.copy(partNumber = op.value)
        "quantity" -> f.copy(quantity = num(op.value)?.toInt() ?: 0)
        else -> bad("No finding field ${op.path.take(40)}")
    }

    private fun appendFindingUpdate(op: Op, ctx: Context, f: Finding): Finding {
        // A finding without an id gets a fresh one.
        val id = f.id.ifBlank { FindingStatus.newId() }
        // The update records the stamp and technician from ctx, so each note keeps who made it and
        // when.
        val note = FindingUpdate(op.value, ctx.stamp, ctx.technician, op.to)
        return f.copy(id = id, updates = f.updates + note)
    }

    /** A finding from an earlier visit can be resolved, but never removed. */
    private fun checkNotFromEarlierVisit(f: Finding): Finding {
        // A non-blank originVisitId marks a carried-over finding; the finding is returned
        // unchanged only when it is blank.
        if (f.originVisitId.isNotBlank()) {
            bad("A finding from an earlier visit is resolved, not removed.")
        }
        return f
    }


    /** Apply one op, returning the changed copy. */
    private fun applyOne(v: Visit, o: Op, ctx: Context): Visit = when (o.op) {
        "field" ->
            // Kept out of the table: a typed runtime also clears the runtime
            // source, and goes back without a refresh.
            if (o.path == "estimatedRuntime") v.copy(estimatedRuntime = o.value, runtimeSource = "")
            else (FIELDS[o.path] ?: bad("No field ${o.path.take(60)} on the Visit tab"))(v, o.value).refreshed(ctx)
        "pdu" -> v.pdu(o.id) { p -> applyPduText(o, p) }.refreshed(ctx)
        "addPdu" -> v.copy(pdus = v.pdus + PduSection(id = Pdu.nextId(v.pdus), name = "PDU ${v.pdus.size + 1}")).refreshed(ctx)
        "removePdu" -> {
            // Filtering by id removes every PDU with that id. An id that matches nothing leaves
            // the list as it was.
            val pdus = v.pdus.filter { it.id != o.id }
            // Photos that pointed at the removed PDU fall back to an empty pduId, so none is left
            // tied to a PDU that no longer exists.
            v.copy(pdus = pdus,
                photos = v.photos.map { if (it.pduId == o.id) it.copy(pduId = "") else it }).refreshed(ctx)
        }
        "pduReading" -> v.pdu(o.id) { p -> applyPduReading(o, p) }.refreshed(ctx)
        "pduLayout" -> v.pdu(o.id) { p -> applyPduTable(o, p) }.refreshed(ctx)
        "pduAttention" -> v.pdu(o.id) { p -> applyPduAttention(o, p) }.refreshed(ctx)
        "clearCarriedPdu" -> v.pdu(o.id) { dropCarriedSources(it) }.refreshed(ctx)
        // The value names the PDU the photo belongs to; the photo lookup
        // only makes sure the photo is on this visit.
        "photoPdu" -> {
            // The result is thrown away. The call runs only for the lookup, which makes sure the
            // photo is on this visit before it is reassigned.
            v.photo(o.id, ::unchangedPhoto)
            // The assignment works on the original visit, so the copy made by the lookup above has
            // no effect here.
            PduVisit.assign(v, o.id, o.value).refreshed(ctx)
        }
        "photoKind" -> v.photo(o.id) { p -> applyPhotoKind(o, p) }.refreshed(ctx)
        "photoInReport" -> v.photo(o.id) { applyPhotoFlag(o, it) }.refreshed(ctx)
        "removePhoto" -> {
            // Lookup only, as in photoPdu. The copy is discarded and the removal starts from v.
            v.photo(o.id, ::unchangedPhoto)
            PhotoSync.remove(v, o.id).refreshed(ctx)
        }
        "photoVersion" -> v.photo(o.id) { p -> when (o.path) {
            "", "version" -> applyPhotoVersion(o, p)
            "caption" -> p.copy(caption = o.value)
            "temperature" -> { val n = num(o.value)
                // A blank value clears the temperature.
                p.copy(temperatureC = n)
            }
            else -> bad("No photo field ${o.path.take(40)}")
        } }.refreshed(ctx)
        // A photo's own caption: the report repeats it under the picture.
        "photoCaption" -> v.photo(o.id) { it.copy(caption = o.value) }.refreshed(ctx)
        "photoTemp" -> v.photo(o.id) { p -> applyPhotoNumber(o, p) }.refreshed(ctx)
        // One field of the battery test, addressed by path.
        "batteryTest" -> {
            // The test record is edited in place and then re-marked as present and stamped below.
            val t = v.batteryTest
            // A method must be one of the names in BatteryTest.METHODS. A result must be blank,
            // "pass" or "fail" after lowercasing, so "PASS" is stored as "pass" and a blank value
            // clears it.
            val changed = when (o.path) {
                "method" -> BatteryTestRecord.picked(t, o.value.takeIf { it in BATTERY_TEST_METHODS }
                        ?: bad("No battery test ${o.value.take(40)}"))
                "startVolts" -> t.copy(startVolts = num(o.value))
                "endVolts" -> t.copy(endVolts = num(o.value))
                "durationMinutes" -> t.copy(durationMinutes = num(o.value))
                "loadPercent" -> t.copy(loadPercent = num(o.value))
                "result" -> t.copy(result = o.value.lowercase().takeIf { it in listOf("", "pass", "fail") }
                        ?: bad("The result is Pass or Fail"))
                "notes" -> t.copy(notes = o.value)
                else -> bad("No battery test field ${o.path.take(40)}")
            }
            // Any edit marks the test as the tech's own (chosen by hand); a present test without
            // a performed-at stamp gets this batch's stamp.
            val next = changed.copy(chosenByHand = true)
            // Presence is the picked method ([BatteryTestRecord.isPresent]). An earlier performedAt
            // is never overwritten; only a blank one takes this batch's stamp.
            val stamped = if (next.isPresent && next.performedAt.isBlank())
                next.copy(performedAt = ctx.stamp) else next
            // The refresh runs once, after the stamp, so derived state sees the stamped record.
            v.copy(batteryTest = stamped).refreshed(ctx)
        }
        "jar" -> v.strings(o.label) { s -> applyBatteryImpedance(o, s) }.refreshed(ctx)
        "finding" -> v.finding(o.index) { f -> updateFindingField(o, f) }.refreshed(ctx)
        "findingStatus" -> {
            // The status is checked before the finding lookup, so an unknown status fails even for
            // an index that exists.
            if (o.value !in FindingStatus.ALL) bad("No finding status ${o.value.take(40)}")
            // Every status change also restamps statusAt, even when the status is the same as
            // before.
            v.finding(o.index) { f ->
                f.copy(status = o.value, updates = f.updates + FindingUpdate(at = ctx.stamp, by = ctx.technician, status = o.value))
            }.refreshed(ctx)
        }
        "jobType" -> {
            // The job type is matched on its display label only, not on an id.
            val type = JobType.entries.find { it.label == o.value }
                ?: bad("No job type ${o.value.take(60)}")
            // The unit falls back to the previous visit's when none was
            // recorded at open; the date is the batch's own.
            JobTypeEdit.set(v, type, ctx.previous,
                ctx.unitAtOpen ?: ctx.previous?.unit, ctx.carriedFrom,
                ctx.now.toLocalDate()).refreshed(ctx)
        }
        "completed" -> v.copy(completed = o.on).refreshed(ctx)
        "outlookInReport" -> v.copy(outlookInReport = o.on).refreshed(ctx)
        "unitKind" -> {
            // The unit kind is accepted by either its label or its id.
            val kind = UnitKind.entries.find { it.label == o.value || it.id == o.value }
                ?: bad("No unit kind ${o.value.take(40)}")
            // Picking the kind the unit already has does nothing. The one exception is PDU with no
            // PDU sections: that still goes through setKind.
            if (UnitKind.of(v.unit.kind) == kind &&
                !(kind == UnitKind.PDU && v.pdus.isEmpty())) v else
            // A switch redrafts every notes field against the new kind.
            PduVisit.setKind(v, kind).refreshed(ctx).let { switched ->
                NotesDrafts.redraft(switched, NotesOwner.FIELDS,
                    true, ctx.notesInputs()).refreshed(ctx)
            }
        }
        "replaceJar" -> {
            // The String and the jar are both checked here, so replaceJar is only reached with a
            // jar that exists.
            val t = v.stringTests.find { it.label == o.label }
                ?: bad("There is no String ${o.label} on this visit.")
            if (t.jars.none { it.jar == o.jar })
                bad("String ${o.label} has no battery ${o.jar}.")
            JobTypeEdit.replaceJar(
                v, o.label, o.jar, o.value, o.to, o.on, ctx.technician, ctx.stamp,
            ).refreshed(ctx)
        }
        "combineStrings" -> {
            // Both strings must exist. Two labels that are the same are rejected on the next line,
            // after this check.
            if (v.stringTests.any { it.label == o.label } &&
                v.stringTests.any { it.label == o.second }) Unit else
                bad("Both strings must be on this visit.")
            if (o.label == o.second) bad("Pick two different strings.")
            // The name is cleaned before it is checked, so the check and the combine see the same
            // label.
            val name = StringEdits.cleanLabel(o.to)
            // The new name is checked against the strings left once both
            // combined strings are taken out.
            val others = v.copy(stringTests = v.stringTests.filter {
                // Leaving out both source strings lets the combined string reuse either of their
                // labels.
                it.label != o.label && it.label != o.second })
            StringEdits.labelProblem(others, name)?.let(::bad)
            // A time-based group id ties the combine together for a later split.
            var t = System.currentTimeMillis()
            while (v.removedStrings.any { it.group == "c" + t.toString(36) }) t++
            val group = "c" + t.toString(36)
            // The group id is a millisecond in base 36, moved on past any id this visit already
            // uses, so two combines in the same millisecond get different ids.
            StringEdits.combine(v, o.label, o.second, name, ctx.stamp,
                group, ctx.notesFrom(v)).refreshed(ctx)
        }
        "splitBack" -> {
            // Any problem stops the split before anything changes.
            StringEdits.splitBackProblem(v, o.group)?.let(::bad)
            StringEdits.splitBack(v, o.group).refreshed(ctx)
        }
        "removeString" -> {
            // Removal is stamped, so it is kept in removedStrings with the time it was removed.
            if (v.stringTests.none { it.label == o.label }) bad("There is no String ${o.label} on this visit.")
            StringEdits.remove(v, o.label, ctx.stamp).refreshed(ctx)
        }
        "restoreString" -> {
            // A removed string is addressed by its index in removedStrings. An index out of range
            // fails the edit.
            val taken = v.removedStrings.getOrNull(o.index)
                ?: bad("That removed string is not on this visit any more.")
            // A folded string comes back by splitting what it was combined
            // into; any other comes back under the given label, if any.
            if (taken.group.isNotBlank()) {
                // A string with a group came from a combine, so it can only come back by splitting
                // that whole group.
                StringEdits.splitBackProblem(v, taken.group)?.let(::bad)
                StringEdits.splitBack(v, taken.group).refreshed(ctx)
            } else {
            // A blank label passes null, so restore keeps whatever label it would use by default.
            val label = o.to.takeIf { it.isNotBlank() }?.let(StringEdits::cleanLabel)
            StringEdits.restoreProblem(v, o.index, label)?.let(::bad)
            StringEdits.restore(v, o.index, label).refreshed(ctx)
            }
        }
        "confirmBatteryInstalled" ->
            BatteryInstallDate.confirm(v).refreshed(ctx)
        "renameString" -> {
            // The old label must exist before the new name is checked.
            if (v.stringTests.none { it.label == o.label }) bad("There is no String ${o.label} on this visit.")
            val name = StringEdits.cleanLabel(o.to)
            // When the cleaned name equals the old label, the name check is skipped, so renaming a
            // string to its own name does not clash with itself.
            if (o.label != name) StringEdits.labelProblem(v, name, o.label)?.let(::bad)
            // A blank link falls back to the default link for the new name.
            val link = o.link.ifBlank { StringEdits.defaultLink(v, o.label, name, ctx.previous) }
            // A link that is not blank is used as sent.
            StringEdits.rename(v, o.label, name, link, ctx.notesFrom(v)).refreshed(ctx)
        }
        // The reference this String is read against.
        "stringReference" ->
            v.strings(o.label) { it.copy(referenceImpedanceMilliOhm = num(o.value) ?: 0.0) }.refreshed(ctx)
        "addString" -> {
            // cleanLabel runs before the name check, so the label that is checked and the label
            // that is stored are the same.
            val name = StringEdits.cleanLabel(o.label)
            StringEdits.labelProblem(v, name)?.let(::bad)
            // The jar count is clamped rather than trusted.
            val n = o.count.coerceIn(1, 400)
            // The new String carries the reference sent with the op, and
            // its jars start at zero.
            val test = StringTest(name, 0, testedAt = ctx.stamp, referenceImpedanceMilliOhm = o.reference,
                jars = (1..n).map { JarResult(jar = it, impedanceMilliOhm = 0.0, voltage = 0.0) })
            // Any existing String with the same name is dropped and replaced by the new one. The
            // String list stays sorted by label.
            val replaced = v.stringTests.filter { it.label != name }
            // keepReplaced gets the visit before and after the change, so it can see what the new
            // String replaced.
            StringEdits.keepReplaced(v, v.copy(stringTests = (replaced + test).sortedBy { it.label }), ctx.stamp)
                .refreshed(ctx)
        }
        // Hours for a name already on the list, clamped to 0..99.
        "hours" -> {
            if (v.laborHours.none { it.name == o.label }) bad("${o.label.take(60)} is not on the hours list.")
            // A value that is not a number counts as 0. Values are clamped, so 120 is stored as 99
            // and -3 as 0.
            val h = (num(o.value) ?: 0.0).coerceIn(0.0, 99.0)
            // Every row with that exact name gets the same hours.
            v.copy(laborHours = v.laborHours.map { if (it.name == o.label) it.copy(hours = h) else it }).refreshed(ctx)
        }
        "param" -> v.copy(parameters = v.parameters + (o.id to o.value),
            parameterSources = v.parameterSources + (o.id to "typed@${ctx.stamp}"))
            .refreshed(ctx)
        "confirmParam" -> v.copy(parameterSources = v.parameterSources + (o.id to "confirmed@${ctx.stamp}"))
            .refreshed(ctx)
        "confirmTableCells" -> v.let { cur ->
            // Parameters still blank are filled from the editable table
            // cells; without stored tables the legacy table is read.
            val tables = cur.parameterTablesXml.ifEmpty {
                // Stored tables take priority. A blank legacy table gives an empty list instead of
                // a blank entry.
                listOfNotNull(cur.legacyParameterTableXml.takeIf { it.isNotBlank() })
            }
            val cells = LegacyTables.editableCells(tables, cur.unit.parameterLayout)
            // Cells fill only parameters that are missing or blank, so typed values are never
            // overwritten here.
            cur.copy(parameters = cur.parameters + cells.filter { cur.parameters[it.key].isNullOrBlank() }
                .associate { it.key to it.value })
        }.refreshed(ctx)
        "checklist" -> {
            // Addressed by item id. A flag sent with the op keeps the
            // entry's comment; without one the value becomes the comment.
            val items = Checklist.itemsFor(v.unit)
            // Valid ids come from the unit's item list, not from the answers already saved.
            if (items.none { it.id == o.id }) bad("No checklist item ${o.id.take(60)}")
            // The lookup map is built from existing answers, so each item keeps its other fields
            // when one part changes.
            val by0 = v.checklist.associateBy { it.itemId }.toMutableMap()
            val cur = by0[o.id] ?: ChecklistEntry(o.id)
            val by = by0.apply {
                // Any edit to an item clears markedNormal. A flagged value of null keeps the old
                // flag and takes the value as the comment.
                put(o.id, cur.copy(
                    comment = if (o.flagged == null) o.value else cur.comment,
                    flagged = o.flagged ?: cur.flagged,
                    beforeNormal = null,
                ))
            }
            // The checklist is rebuilt in the unit's item order. Answers for items no longer on
            // the unit's list are dropped.
            v.copy(checklist = items.map { by[it.id] ?: ChecklistEntry(it.id) }).refreshed(ctx)
        }
        "keepChecklist" -> {
            // Only an item that already has an answer can be kept.
            if (v.checklist.none { it.itemId == o.id })
                bad("No checklist answer ${o.id.take(60)} on this visit.")
            v.copy(checklist = Checklist.keep(v.checklist, o.id)).refreshed(ctx)
        }
        "markAllNormal" -> {
            // Off leaves comments as unmarkAll returns them. On may pull carried comments from
            // earlier visits.
            val marked = if (o.on) {
                // Carried comments already on the checklist stand; otherwise
                // earlier visits supply them.
                val earlier = if (v.checklist.any { it.carriedComment.isNotBlank() }) Checklist.Earlier()
                    else Checklist.earlier(v, ctx.carriedFrom, ctx.unitVisits)
                v.copy(checklist = Checklist.markAllNormal(v.checklist, v.unit, earlier).entries,
                    checklistAllNormal = true)
            } else {
                v.copy(checklist = Checklist.unmarkAll(v.checklist, v.unit).first,
                    checklistAllNormal = false)
            }
            // After marking, only the checklist notes fields are redrafted, with the flag set to
            // false. A kind switch passes true instead.
            marked.refreshed(ctx).let { switched ->
                NotesDrafts.redraft(switched, NotesDrafts.CHECKLIST_FIELDS,
                    false, ctx.notesInputs()).refreshed(ctx)
            }
        }
        // A section's issue text, keyed by notes section.
        "sectionIssue" -> {
            // Section keys must be known notes sections. The text replaces any earlier text for
            // that section.
            if (o.path !in NotesOwner.SECTIONS) bad("No notes section ${o.path.take(60)}")
            v.copy(sectionIssues = v.sectionIssues + (o.path to o.value))
                .refreshed(ctx)
        }
        // On drops the section's issue entry; off makes sure the section
        // has one, keeping any text already there.
        "noIssues" -> {
            if (o.path !in NotesOwner.SECTIONS) bad("No notes section ${o.path.take(60)}")
            // For example, turning noIssues off on a section with text keeps the text. On a
            // section with no entry it adds "".
            val issues = if (o.on) v.sectionIssues - o.path
                else v.sectionIssues + (o.path to (v.sectionIssues[o.path] ?: ""))
            v.copy(sectionIssues = issues).refreshed(ctx)
        }
        // Redrafts the named notes fields; every name must be a notes field.
        "draftNotes" -> {
            // Duplicates collapse in the set. An empty list redrafts nothing.
            val fields = o.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            fields.firstOrNull { it !in NotesOwner.FIELDS }
                ?.let { bad("No notes field ${it.take(60)}") }
            // Only the visit half of the result is kept.
            NotesDrafts.writeDrafted(v, fields, ctx.notesInputs()).first.refreshed(ctx)
        }
        "acceptSuggestion" -> {
            val s = v.suggestions.find { it.id == o.id }
                ?: bad("Those values were already used or dismissed.")
            // Notes suggestions are refused here, before any kind-specific handling.
            if (s.kind == "notes")
                bad("AI notes are used on the tablet's Notes tab.")
            // A null from acceptPdu means the photo has no PDU. It becomes an error instead of a
            // silent no-op.
            if (v.isPdu && s.kind == "readings") {
                // PDU readings need the photo's PDU picked first.
                ReadingsApply.acceptPdu(v, o.id)?.refreshed(ctx)
                    ?: bad("Pick the PDU on the photo first (Photos tab), so the values go into the right PDU.")
            } else
                ReadingsApply.accept(v, o.id, ctx.profile, ctx.previous, ctx.stamp)
                    .refreshed(ctx)
        }
        "dismissSuggestion" ->
            v.copy(suggestions = v.suggestions.filter { it.id != o.id }).refreshed(ctx)
        // Jars are addressed by their number; a number the string is not
        // using fails the edit.
        "removeJar" -> v.strings(o.label) { s ->
            if (s.jars.none { it.jar == o.jar })
                // After removal the jars are renumbered 1..n, so removing jar 2 of [1,2,3] leaves
                // [1,2].
                bad("String ${o.label} has no battery ${o.jar}.")
            // The jars left are renumbered by position.
            s.copy(jars = s.jars.filterNot { it.jar == o.jar }.mapIndexed { i, j -> j.copy(jar = i + 1) })
        }.refreshed(ctx)
        "addJar" -> v.strings(o.label) { s ->
            appendNextJar(s)
        }.refreshed(ctx)
        "addPart" -> NotesOwner.edited(v, v.copy(serviceNotes = v.serviceNotes.copy(
            parts = v.serviceNotes.parts + RepairPart()), notesReviewed = false)).refreshed(ctx)
        "part" -> {
            // Only the quantity, number and part of a part can change. A quantity that is not a
            // number becomes 1, and 2.7 is stored as 2.
            if (o.index !in v.serviceNotes.parts.indices) bad("That part is not on the list any more.")
            val edited = v.serviceNotes.parts.mapIndexed { i, p ->
                if (i != o.index) p else when (o.path) {
                    "quantity" -> p.copy(quantity = num(o.value)?.toInt() ?: 1)
                    "number" -> p.copy(number = o.value)
                    "part" -> p.copy(part = o.value)
                    else -> bad("No part field ${o.path.take(40)}")
                }
            }
            // Each parts edit clears notesReviewed.
            NotesOwner.edited(v, v.copy(serviceNotes = v.serviceNotes.copy(parts = edited),
                notesReviewed = false)).refreshed(ctx)
        }
        "removePart" -> NotesOwner.edited(v, v.copy(serviceNotes = v.serviceNotes.copy(
            parts = v.serviceNotes.parts.filterIndexed { i, _ -> i != o.index }), notesReviewed = false)).refreshed(ctx)
        "note" -> {
            // Recommendations and Action Required are Visit fields; a notes
            // section goes through the notes owner, a repair field through REPAIR.
            when (o.path) {
                "recommendations" -> NotesOwner.edited(v, v.copy(customerRecommendations = o.value)).refreshed(ctx)
                "actionRequired" -> NotesOwner.edited(v, v.copy(actionRequired = o.value)).refreshed(ctx)
                in NotesOwner.SECTIONS ->
                    NotesOwner.edited(v, NotesOwner.with(v, o.path, o.value).copy(notesReviewed = false))
                        .refreshed(ctx)
                in REPAIR -> NotesOwner.edited(v, v.copy(
                    serviceNotes = REPAIR.getValue(o.path)(v.serviceNotes, o.value), notesReviewed = false))
                    .refreshed(ctx)
                else -> bad("No notes field ${o.path.take(60)}")
            }
        }
        "reorderJars" -> {
            // Every check runs before anything is renumbered: the order
            // must hold exactly this String's jar numbers, in any order.
            val test = v.stringTests.find { it.label == o.label }
                ?: bad("There is no String ${o.label} on this visit.")
            // A blank piece fails the parse, so the order string cannot contain empty entries.
            val order = o.value.split(',')
                .map { it.trim().toIntOrNull() ?: bad("\"${it.take(20)}\" is not a battery number") }
            // Comparing sorted lists means the order must hold the same jar numbers, including
            // repeats, and nothing else.
            if (order.sorted() != test.jars.map { it.jar }.sorted())
                bad("String ${o.label} changed since the page loaded it; reorder it again.")
            // The same order as now is a no-op, with no refresh.
            if (order == test.jars.map { it.jar }) v
            else {
                val renumbering = JarOrder.numbering(order)
                // The first call, made without notes, tests whether renumbering changes anything
                // by checking if the same instance comes back. Only when it does is the real call
                // made with notes.
                if (JarOrder.renumber(v, o.label, renumbering) === v) v
                else JarOrder.renumber(v, o.label, renumbering, ctx.notesFrom(v)).refreshed(ctx)
            }
        }
        // Engineers are filled in from the hours list and the technician.
        "engineersFromHours" -> v.copy(engineers = Engineers.fromHours(v, ctx.technician)).refreshed(ctx)
        "hoursName" -> {
            // Names are trimmed and compared with HoursChecklist.sameName, not with plain
            // equality.
            val name = o.label.trim()
            if (name.isBlank()) bad("Say whose hours.")
            val present = v.laborHours.any { HoursChecklist.sameName(it.name, name) }
            // Asking for the state that is already in place changes nothing. Turning off removes
            // every row that matches the name.
            if (o.on == present) v else {
                // Off drops the name's hours rows; on adds a row for it.
                val kept = if (present) v.laborHours.filterNot { HoursChecklist.sameName(it.name, name) }
                    else v.laborHours + LaborHours(name)
                v.copy(laborHours = kept).refreshed(ctx)
            }
        }
        // Rewrites the outlook from the current forecast; without one the
        // visit is left as it is.
        "recomputeOutlook" -> (ctx.notesInputs().forecast(v)
            ?.let { NotesOwner.written(v, "outlook", it.text).refreshed(ctx) }
            ?: v)
        // Rewrites the runtime estimate and its source; without an
        // estimate the visit is left as it is.
        "recomputeRuntime" -> (RuntimeEstimator.fromVisit(v, ctx.profile, listOfNotNull(ctx.previous))
            ?.let { e -> v.copy(estimatedRuntime = e.text, runtimeSource = e.source).refreshed(ctx) }
            ?: v)
        "removeFinding" -> {
            // Lookup only, to check the index. Its result is discarded.
            v.finding(o.index) { f -> checkNotFromEarlierVisit(f) }
            // Later findings move down one index after the removal.
            v.copy(findings = v.findings.filterIndexed { i, _ -> i != o.index }).refreshed(ctx)
        }
        "addFinding" -> v.copy(findings = v.findings + Finding(title = "", id = FindingStatus.newId(),
            openedAt = ctx.stamp)).refreshed(ctx)

        else -> bad("Unknown edit ${o.op.take(40)}")
    }

}

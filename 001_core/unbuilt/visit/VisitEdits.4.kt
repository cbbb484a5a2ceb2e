package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.RuntimeEstimator
import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.HoursChecklist

/**
 * Applies one edit op to a visit and returns the changed copy. Nearly every op ends in
 * refreshed(ctx), so derived state is rebuilt after each change. Any unknown op, path or value
 * ends in bad(...). User text is cut to 20–60 characters in those messages.
 */
object VisitEdits {

    // Each pairs a field name (as the Visit tab posts it) with what to do
    // to the visit when that value arrives; a field that needs more than
    // assignment is its own op below.
    private val FIELDS: Map<String, (Visit, String) -> Visit> = mapOf(
        "clientDisplay" to { v, x -> v.copy(clientDisplay = x.trim()) },
        "internalCustomerId" to { v, x -> v.copy(internalCustomerId = x.trim()) },
        "clientReferenceId" to { v, x -> v.copy(clientReferenceId = x.trim()) },
        "upsModel" to { v, x -> v.copy(unit = v.unit.copy(upsModel = x)) },
        "serialNumber" to { v, x -> v.copy(unit = v.unit.copy(serialNumber = x)) },
        "clientBuilding" to { v, x -> v.copy(clientBuilding = x.trim()) },
        "clientRoom" to { v, x -> v.copy(clientRoom = x.trim()) },
        "clientLocation" to { v, x -> v.copy(clientLocation = x.trim()) },
        "visitDate" to { v, x -> v.copy(visitDate = x) },
        "startTime" to { v, x -> v.copy(startTime = x) },
        "endTime" to { v, x -> v.copy(endTime = x) },
        "projectRef" to { v, x -> v.copy(projectRef = x.trim()) },
        "visitSummary" to { v, x -> v.copy(visitSummary = x) },
        "firmwareVersion" to { v, x -> v.copy(firmwareVersion = x.trim()) },
        "liveLoadKva" to { v, x -> v.copy(liveLoadKva = num(x) ?: 0.0) },
        "batterySetType" to { v, x -> v.copy(batterySetType = x) },
        "batteryReplacementDate" to { v, x ->
            v.copy(batteryReplacementDate = Visit.cleanBatteryDate(x),
                batteryInstallConfirmed = true)
        },
        "replacementNotes" to { v, x -> v.copy(replacementNotes = x.trim()) },
        "engineers" to { v, x -> v.copy(engineers = x.trim()) },
    )

    /** Repair notes fields the "note" op can write, by path. */
    private val REPAIR: Map<String, (ServiceNotes, String) -> ServiceNotes> = mapOf(
        "customerEncountered" to { s, t -> s.copy(customerEncountered = t) },
        "rootCause" to { s, t -> s.copy(rootCause = t) },
        "resolution" to { s, t -> s.copy(resolution = t) },
        "followUpNeeded" to { s, t -> s.copy(followUpNeeded = t) },
        "powerDown" to { s, t -> s.copy(powerDown = t) },
    )

    /** The battery test methods the "method" field accepts. */
    private val BATTERY_TEST_METHODS: List<String> =
        BatteryTest.METHODS.map { it.first }

    /** Apply one op, returning the changed copy. */
    private fun applyOne(v: Visit, o: Op, ctx: Context): Visit = when (o.op) {
        "field" ->
            // Kept out of the table: a typed runtime also clears the runtime
            // source, and goes back without a refresh.
            if (o.path == "estimatedRuntime") v.copy(estimatedRuntime = o.value, runtimeSource = "")
            else (FIELDS[o.path] ?: bad("No field ${o.path.take(60)} on the Visit tab"))(v, o.value).refreshed(ctx)
        "pdu" -> v.pdu(o.id) { p -> when (o.path) {
            "customerDeviceName" -> p.copy(customerDeviceName = o.value)
            "make" -> p.copy(make = o.value.ifBlank { null })
            "model" -> p.copy(model = o.value.ifBlank { null })
            "location" -> p.copy(location = o.value.ifBlank { null })
            "caseSize" -> p.copy(caseSize = o.value.ifBlank { null })
            "voltage" -> p.copy(voltage = o.value.ifBlank { null })
            else -> bad("No PDU field ${o.path.take(40)}")
        } }.refreshed(ctx)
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
        "pduReading" -> v.pdu(o.id) { p -> when (o.path) {
            "brand" -> p.copy(meterBrand = o.value.ifBlank { null })
            "serial" -> p.copy(meterSerial = o.value.ifBlank { null })
            "aVolts" -> p.copy(aVolts = num(o.value))
            "bVolts" -> p.copy(bVolts = num(o.value))
            "cVolts" -> p.copy(cVolts = num(o.value))
            "aAmps" -> p.copy(aAmps = num(o.value))
            "bAmps" -> p.copy(bAmps = num(o.value))
            "cAmps" -> p.copy(cAmps = num(o.value))
            "frequency" -> p.copy(frequencyHz = num(o.value))
            "powerFactor" -> p.copy(powerFactor = num(o.value))
            "outletGroups" -> p.copy(outletGroups = o.value.ifBlank { null })
            "notes" -> p.copy(notes = o.value)
            else -> bad("No PDU reading field ${o.path.take(40)}")
        } }.refreshed(ctx)
        "pduLayout" -> v.pdu(o.id) { p ->
            val numbers = o.value.split(",").map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { it.toIntOrNull() ?: bad("Outlets are numbers, like \"1,2,3,4\"") }
            // Blank pieces are dropped before parsing, so "1, 2,,3" gives [1, 2, 3] and an empty
            // value gives an empty outlet list. Any other piece that is not an integer fails the
            // whole edit.
            p.copy(outletNumbers = numbers)
        }.refreshed(ctx)
        "pduAttention" -> v.pdu(o.id) { p -> when (o.path) {
            "assetTag" -> p.copy(assetTag = o.value.ifBlank { null })
            "assetTagRequest" -> p.copy(assetTagRequest = o.value.ifBlank { null })
            "serialAttention" -> p.copy(serialAttention = o.value.trim())
            "clearSerialAttention" -> p.copy(serialAttention = null)
            "clearCarriedAsset" -> if (p.carriedAssetNumber == null) p
                else p.copy(assetTag = null, carriedAssetNumber = null)
            "clearAssetRequest" -> if (p.assetTagRequest == null) p
                else p.copy(assetTagRequest = null)
            else -> bad("No PDU field ${o.path.take(40)}")
        } }.refreshed(ctx)
        "clearCarriedPdu" -> v.pdu(o.id) { it.copy(carriedOver = null) }.refreshed(ctx)
        // The value names the PDU the photo belongs to; the photo lookup
        // only makes sure the photo is on this visit.
        "photoPdu" -> {
            // The result is thrown away. The call runs only for the lookup, which makes sure the
            // photo is on this visit before it is reassigned.
            v.photo(o.id) { it.copy() }
            // The assignment works on the original visit, so the copy made by the lookup above has
            // no effect here.
            PduVisit.assign(v, o.id, o.value).refreshed(ctx)
        }
        "photoKind" -> v.photo(o.id) { p -> when (o.path) {
            "report" -> p.copy(reportKind = o.value.ifBlank { null })
            "gallery" -> p.copy(galleryPicture = o.on)
            else -> bad("No photo field ${o.path.take(40)}")
        } }.refreshed(ctx)
        "photoInReport" -> v.photo(o.id) { it.copy(inReport = o.on) }.refreshed(ctx)
        "removePhoto" -> {
            // Lookup only, as in photoPdu. The copy is discarded and the removal starts from v.
            v.photo(o.id) { it.copy() }
            PhotoSync.remove(v, o.id).refreshed(ctx)
        }
        "photoVersion" -> v.photo(o.id) { p -> when (o.path) {
            "drawing" -> p.editedDrawing(o.value)
            "caption" -> p.copy(caption = o.value)
            "temperature" -> { val n = num(o.value)
                // If the photo has no battery block and the value is not a number, the block stays
                // null, so a bad value does not create an empty block. Otherwise a block is
                // created or kept, and tempC is set, possibly to null.
                p.copy(battery = if (n == null && p.battery == null) null
                    else (p.battery ?: Photo.Battery()).copy(tempC = n))
            }
            else -> bad("No photo field ${o.path.take(40)}")
        } }.refreshed(ctx)
        // A photo's own caption: the report repeats it under the picture.
        "photoCaption" -> v.photo(o.id) { it.copy(caption = o.value) }.refreshed(ctx)
        "photoTemp" -> v.photo(o.id) { p ->
            p.copy(battery = (p.battery ?: Photo.Battery()).copy(tempC = o.value.toDoubleOrNull()))
        }.refreshed(ctx)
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
            // Any edit marks the test present; a present test without a
            // performed-at stamp gets this batch's stamp.
            val next = changed.copy(present = true)
            // This checks isPresent rather than the present flag just set. An earlier performedAt
            // is never overwritten; only a blank one takes this batch's stamp.
            val stamped = if (next.isPresent && next.performedAt.isBlank())
                next.copy(performedAt = ctx.stamp) else next
            // The refresh runs once, after the stamp, so derived state sees the stamped record.
            v.copy(batteryTest = stamped).refreshed(ctx)
        }
        "jar" -> v.strings(o.label) { s ->
            s.copy(jars = s.jars.map { if (it.jar == o.jar) when (o.path) {
                "measured" -> it.copy(measured = num(o.value) ?: 0.0)
                "minutes" -> it.copy(minutes = num(o.value) ?: 0.0)
                else -> bad("No field ${o.path.take(40)} on a jar")
            } else it })
        }.refreshed(ctx)
        "finding" -> v.finding(o.index) { f -> when (o.path) {
            "entry" -> f.copy(entry = o.value)
            "equipment" -> f.copy(equipment = o.value)
            "system" -> f.copy(system = o.value)
            "severity" -> f.copy(severity = o.value.ifBlank { null }?.toIntOrNull())
            "notes" -> f.copy(notes = o.value.ifBlank { null })
            "installPace" -> f.copy(installPace = o.value.ifBlank { null })
            "layoutInstructions" -> f.copy(layoutInstructions = o.value.ifBlank { null })
            "internalNote" -> f.copy(internalNote = o.value.ifBlank { null })
            else -> f.copy(action = o.value.ifBlank { null })
        } }.refreshed(ctx)
        "findingStatus" -> {
            // The status is checked before the finding lookup, so an unknown status fails even for
            // an index that exists.
            if (o.value !in FindingStatus.ALL) bad("No finding status ${o.value.take(40)}")
            // Every status change also restamps statusAt, even when the status is the same as
            // before.
            v.finding(o.index) { f ->
                f.copy(status = o.value, statusAt = ctx.stamp)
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
            val group = "c" + System.currentTimeMillis().toString(36)
            // The group id is the current millisecond in base 36. Two combines in the same
            // millisecond would get the same id.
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
            v.strings(o.label) { it.copy(reference = num(o.value) ?: 0.0) }.refreshed(ctx)
        "addString" -> {
            // cleanLabel runs before the name check, so the label that is checked and the label
            // that is stored are the same.
            val name = StringEdits.cleanLabel(o.label)
            StringEdits.labelProblem(v, name)?.let(::bad)
            // The jar count is clamped rather than trusted.
            val n = o.count.coerceIn(1, 400)
            // The new String carries the reference sent with the op, and
            // its jars start at zero.
            val test = StringTest(name, 0, at = ctx.stamp, reference = o.reference,
                jars = (1..n).map { JarResult(jar = it, measured = 0.0, minutes = 0.0) })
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
                    markedNormal = null,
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
            s.copy(jars = s.jars + JarResult(jar = s.jars.size + 1, measured = 0.0, minutes = 0.0))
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
                "recommendations" -> NotesOwner.edited(v, v.copy(recommendations = o.value)).refreshed(ctx)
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
            v.finding(o.index) { f -> f.copy() }
            // Later findings move down one index after the removal.
            v.copy(findings = v.findings.filterIndexed { i, _ -> i != o.index }).refreshed(ctx)
        }
        "addFinding" -> v.copy(findings = v.findings + Finding(entry = "", outcome = FindingStatus.newId(),
            createdAt = ctx.stamp)).refreshed(ctx)

        else -> bad("Unknown edit ${o.op.take(40)}")
    }

}

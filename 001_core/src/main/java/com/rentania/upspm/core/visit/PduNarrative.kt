/*
 * Builds the draft narrative for a preventive-maintenance visit to one or more PDUs from the visit
 * record, the previous visit and any action text the user typed. draft first collects trimmed
 * section notes and the hand-listed checks. It then builds the inspection, measurements,
 * checklist, event and action sections in turn, adding plain-sentence facts to one shared list
 * along the way. A typed section note replaces the generated measurement sentence and leads the
 * inspection issues, while typed action text replaces the generated action. The result is a
 * Narrative.Draft with an empty diagnosis and job type PM.
 */
package com.rentania.upspm.core.visit

/**
 * Draft text for a PDU (power distribution unit) PM. No batteries here: the report is
 * about the PDUs themselves plus their load, balance and readings.
 */
object PduNarrative {

    /** Output phase-current imbalance above this (% of average) reads as uneven. */
    const val UNEVEN_PERCENT = 25.0

    /**
     * previous is used only by NarrativeChecks.handListed. If typedAction is not null, even when
     * blank, it is used trimmed as the action required. If it is null, the action is built from
     * the carried action and the immediate findings.
     */
    fun draft(visit: Visit, previous: Visit?, typedAction: String?): Narrative.Draft {
        val facts = ArrayList<String>()

        val pdus = Pdu.sectionsOf(visit)
        val count = pdus.size
        val pduList = Pdu.theUnits(count)

        // --- observations -> structured sections --------------------------------------
        val notes = mutableMapOf<String, String>()
        // Only non-blank notes are kept, trimmed, so the later lookups by "inspection",
        // "measurements" and "checklist" get null rather than empty text.
        visit.sectionIssues.forEach { (key, text) ->
            val t = text.trim()
            if (t.isNotBlank()) notes[key] = t
        }
        facts.add(
            "Equipment: " +
                (if (count == 1) "one PDU" else "$count PDUs") +
                " (power distribution units); there are no batteries",
        )
        pdus.forEachIndexed { i, p ->
            facts.add(
                "PDU ${i + 1}: ${p.title(i)}" +
                    (if (p.serial.isNotBlank()) ", serial ${p.serial}" else "") +
                    (if (p.location.isNotBlank()) ", ${p.location}" else ""),
            )
        }
        val recorded = NarrativeChecks.handListed(visit, previous)

        val issues = mutableListOf<String>()
        val sectionNote = notes["inspection"]
        // The section note comes first, before the per-PDU notes. Trailing periods are removed
        // because the opening sentence adds its own single period.
        if (sectionNote != null) issues += sectionNote.trimEnd('.')
        pdus.forEachIndexed { i, p ->
            if (p.needsAttention) {
                val where = p.title(i)
                val what = p.notes.trim()
                // Example: a PDU titled "PDU A" with notes "Cover loose." gives "PDU A: Cover
                // loose"; with blank notes it gives "PDU A needs attention".
                val detail = if (what.isNotBlank()) ": ${what.trimEnd('.')}" else " needs attention"
                issues += where + detail
            }
        }
        issues.forEach { facts += "Inspection issue: $it" }

        // Any one of these is enough to drop the "no problems were found" clause: an open finding
        // with a title, a typed action that is neither blank nor judged empty by
        // Narrative.saysNothing, or a hand-listed check marked as a problem.
        val actionNeeded = visit.findings.any { it.isOpen && it.title.isNotBlank() } ||
            !(typedAction.isNullOrBlank() || Narrative.saysNothing(typedAction)) ||
            recorded.any { it.problem }

        // Listed issues take priority over actionNeeded. The plain sentence with "no problems were
        // found" is used only when neither applies.
        val opening = when {
            issues.isNotEmpty() ->
                "Visual inspection found: ${issues.joinToString("; ")}."
            actionNeeded ->
                "A visual inspection of $pduList and the surrounding area was carried out."
            else ->
                "A visual inspection of $pduList and the surrounding area was carried out, and no problems were found."
        }

        // Infrared photos mean a thermal scan was made; a hand-listed thermal check speaks for itself.
        val scanned = visit.photos.any { it.kind == PhotoKind.INFRARED }
        val thermal = if (!scanned) {
            ""
        } else {
            // Only PDUs with an infrared photo whose pduId matches are named. A photo tied to no
            // listed PDU still sets scanned but names nobody.
            val named = pdus.mapIndexedNotNull { i, p ->
                p.title(i).takeIf { visit.photos.any { ph -> ph.kind == PhotoKind.INFRARED && ph.pduId == p.id } }
            }
            if (named.isNotEmpty()) facts += "Infrared images taken of: ${named.joinToString(", ")}"
            val thermalRan = recorded.any { it.itemId == "pdu_thermal" }
            // A hand-listed "pdu_thermal" check reports its own result, so the generic
            // no-hot-spots sentence and fact are left out.
            if (thermalRan) {
                ""
            } else {
                facts += "Thermal scan: no unusual hot spots"
                "Thermal scanning did not reveal any unusual hot spots."
            }
        }
        val inspection = listOf(opening, thermal).filter { it.isNotBlank() }.joinToString(" ")

        val tables = pdus.map { PduTable.of(it, visit.unit) }
        // The isNotEmpty guard is needed because all() is true on an empty list, which would
        // otherwise claim nameplate details were recorded for zero PDUs.
        val listOnly = pdus.isNotEmpty() && tables.all { it == PduTable.INVENTORY }
        // withIndex keeps each PDU's original position, so title(index) and tables[index] still
        // line up after filtering.
        val recordedPdus = pdus.map { it.today() }.withIndex()
            .filter { it.value.hasReadings && tables[it.index] != PduTable.INVENTORY }

        val measurements = buildString {
            val measurementText = notes["measurements"]
            // Branches are tried in order: typed note, inventory only, no readings, all PDUs read
            // with every table MONITORED, all PDUs read, then a subset. For example, with 2 of 3
            // read: "The readings of X and Y were recorded."
            when {
                measurementText != null ->
                    append(measurementText.trimEnd('.') + ".")
                listOnly ->
                    append("The nameplate details of $pduList were recorded.")
                recordedPdus.isEmpty() ->
                    append("No readings of $pduList were recorded on this visit.")
                recordedPdus.size == count && tables.all { it == PduTable.MONITORED } ->
                    append("The output, input and panel readings of $pduList were recorded.")
                recordedPdus.size == count ->
                    append("The readings of $pduList were recorded.")
                else -> {
                    val ofSome = recordedPdus.map { it.value.title(it.index) }
                    append("The readings of ${and(ofSome)} were recorded.")
                }
            }

            // A PDU whose loadPercent is null is dropped. Math.round turns 37.6 into 38.
            val loads = recordedPdus.mapNotNull { (i, p) ->
                Pdu.loadPercent(p)?.let { p.title(i) to Math.round(it) }
            }
            loads.forEach { (who, pct) -> facts += "Load today on $who: about $pct percent" }
            when {
                loads.size == 1 -> append(" ${loads[0].first} is loaded to about ${loads[0].second} percent.")
                loads.size > 1 -> {
                    val parts = loads.map { (who, pct) -> "$pct percent on $who" }
                    append(" The load is about ${and(parts)}.")
                }
            }

            val imbalances = recordedPdus.mapNotNull { (i, p) ->
                Pdu.imbalancePercent(p)?.let { p.title(i) to it }
            }
            imbalances.forEach { (who, pct) ->
                facts += "Output phase currents on $who differ by about ${Math.round(pct)} percent of their average"
            }
            // The comparison is strictly greater than, so an imbalance of exactly 25.0 percent
            // still counts as balanced.
            val uneven = imbalances.filter { it.second > UNEVEN_PERCENT }
            when {
                uneven.isNotEmpty() -> {
                    val whoEach = uneven.map { it.first }
                    // worst is the largest imbalance among the uneven PDUs only. For example, 30.2
                    // and 41.7 give 42.
                    val worst = Math.round(uneven.maxOf { it.second })
                    append(
                        " The output phase currents on ${and(whoEach)} are uneven, up to about $worst percent apart; " +
                            "the panel loads can be rebalanced.",
                    )
                }
                // This is reached only when every computed imbalance is at or below
                // UNEVEN_PERCENT.
                imbalances.isNotEmpty() ->
                    append(" The output phase currents are reasonably balanced.")
            }

            val anyWork = recorded.any { it.itemId in NarrativeChecks.WORK_ITEMS }
            // This sentence depends only on whether any hand-listed item is a work item, not on
            // the readings.
            if (!anyWork) append(" No adjustments were needed.")
        }.trim()

        // ---- checklist -------------------------------------------------------------------
        // With the checklist marked all normal, only the flagged items are listed.
        val flaggedIds = visit.checklist.filter { it.flagged }.map { it.itemId }.toSet()
        // When the checklist is marked all normal, only the hand-listed checks the user flagged
        // are passed on. Otherwise every recorded check is passed.
        val checklistNotes = NarrativeChecks.paragraph(
            notes["checklist"],
            if (visit.checklistAllNormal) recorded.filter { it.itemId in flaggedIds } else recorded,
            visit.notTested,
        )

        // ---- event log ------------------------------------------------------
        val eventText = visit.parameters["event"]?.trim().orEmpty()
        // An absent or blank event parameter gives empty text and no fact. Text that
        // Narrative.meansNothing accepts gives the "no significant events" sentence.
        val events = when {
            eventText.isNotBlank() && !Narrative.meansNothing(eventText) ->
                "The event log was reviewed and showed the following: ${eventText.trimEnd('.')}."
            eventText.isNotBlank() -> "The event log was reviewed and showed no significant events."
            else -> ""
        }
        if (events.isNotBlank()) facts += "Event log: $events"

        // ---- action required / other findings -------------------------------------
        // One finding as a sentence for the action and recommendation text.
        fun item(f: Finding): String = "${f.title.trim().trimEnd('.')}."

        val unresolvedFindings = visit.findings.filter { it.isOpen && it.title.isNotBlank() }
        val carriedAction = visit.previousActionRequired.trim()
            .takeIf { it.isNotBlank() && !Narrative.saysNothing(it) }
        if (carriedAction != null) facts += "Still outstanding from the previous report (action): $carriedAction"
        // A non-null typedAction wins even when blank, giving an empty action. Otherwise the
        // carried action comes first, followed by each immediate finding as its own sentence.
        val actionRequired: String = when {
            typedAction != null -> typedAction.trim()
            else -> buildList {
                carriedAction?.let { add(it) }
                unresolvedFindings.filter { it.priority == Priority.IMMEDIATE }
                    .forEach { add(item(it)) }
            }.joinToString(" ")
        }
        // Open findings below IMMEDIATE priority become the other recommendations, one sentence
        // each, joined by spaces.
        val otherRecs = unresolvedFindings
            .filter { it.priority != Priority.IMMEDIATE }
            .joinToString(" ", transform = ::item)

        return Narrative.Draft(
            inspection = inspection,
            measurements = measurements,
            diagnosis = "",
            checklist = checklistNotes,
            facts = facts,
            otherRecommendations = otherRecs,
            actionRequired = actionRequired,
            events = events,
            jobType = JobType.PM,
            observations = recorded.map { it.item },
        )
    }

    /**
     * Example: ["A", "B", "C"] gives "A, B and C", with no comma before "and".
     */
    private fun and(items: List<String>): String = when (items.size) {
        0 -> ""
        1 -> items[0]
        else -> items.dropLast(1).joinToString(", ") + " and " + items.last()
    }
}

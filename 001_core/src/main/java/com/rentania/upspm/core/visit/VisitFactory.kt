package com.rentania.upspm.core.visit

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * How a new visit is seeded and what it carries over from the unit's last one.
 *
 * A new visit takes over the previous visit's readings (parameter sources "carried"), its string
 * tests (marked with [StringTest.carriedFrom]), its checklist comments (kept in
 * [ChecklistEntry.carriedComment]) and its open findings, so the technician only changes what
 * moved. Whatever still stands as it was carried is "still carried over": not read on this visit.
 */
object VisitFactory {

    /** Parameter source of a value taken over from the previous visit. */
    const val CARRIED = "carried"

    /** What of a visit still stands as it was carried over from the previous one. */
    data class CarriedOver(
        val any: Boolean,
        /** Carried readings still holding a value. */
        val parameters: Int,
        /** Checklist comments still as carried. */
        val checklistComments: Int,
        /** Every string test on the visit is still the carried one. */
        val strings: Boolean,
        /** The notes sections are still the previous visit's. */
        val serviceNotes: Boolean,
        /** Labels of the string tests still as carried. */
        val stringLabels: Set<String>,
    )

    /** Where a new visit starts: the visit it carries from, the work order it is filed under, and
     *  the unit's earlier visits, newest first. */
    data class Start(val previous: Visit?, val header: Visit?, val history: List<Visit>)

    // ---- What a visit is ----------------------------------------------------------------------

    /**
     * A work order document: a file from the office's Work Orders folder (or the order the visit
     * names as its own source), with no work of its own recorded on it.
     */
    fun isWorkOrder(v: Visit): Boolean {
        /**
         * The "/Work Orders/" test ignores case. A source path equal to the visit's own work order
         * path marks the visit as the order itself.
         */
        val src = v.dropboxSourcePath
        val fromOrders = src.contains("/Work Orders/", ignoreCase = true) ||
            (src.isNotBlank() && src == v.workOrderPath)
        /**
         * An order document that has work recorded on it counts as a visit.
         */
        return fromOrders && !hasOwnWork(v)
    }

    /** Something was read, answered or photographed on the visit itself, not only carried. */
    fun hasOwnWork(v: Visit): Boolean =
        v.completed ||
            v.parameters.any { (id, value) -> value.isNotBlank() && v.parameterSources[id] != CARRIED } ||
            v.stringTests.any { it.jars.isNotEmpty() && !it.carriedUnchanged } ||
            v.checklist.any { it.comment.isNotBlank() && it.comment != it.carriedComment } ||
            v.photos.isNotEmpty() ||
            v.batteryTest.isPresent

    /** [a] took place on an earlier day than [b]. Undated visits are never previous. */
    fun isPrevious(a: Visit, b: Visit): Boolean {
        // Only the date part is compared, as ISO strings, so two visits on the same day are never
        // previous to each other. When b is undated, any dated visit other than b is earlier.
        val da = a.startedAt.take(10)
        val db = b.startedAt.take(10)
        return da.isNotBlank() && a.id != b.id && (db.isBlank() || da < db)
    }

    /** From visits sorted newest first: the newest with work of its own, else the newest. */
    fun pickPrevious(sorted: List<Visit>): Visit? =
        sorted.firstOrNull { hasOwnWork(it) } ?: sorted.firstOrNull()

    /** The unit's visit before [v] in [history], work orders left out. */
    fun previousFor(v: Visit, history: List<Visit>): Visit? =
        pickPrevious(
            history.filter { it.unitId == v.unitId && isPrevious(it, v) && !isWorkOrder(it) }
                .sortedByDescending { it.startedAt },
        )

    /** Looks a visit up by id in [history]. */
    fun lookupIn(history: List<Visit>): (String) -> Visit? {
        // When ids repeat, the last visit with that id wins.
        val byId = history.associateBy { it.id }
        return { id -> byId[id] }
    }

    // ---- What is still carried ----------------------------------------------------------------

    /** Labels of [v]'s string tests that are still the ones carried from [from] (or marked carried
     *  and unchanged since). */
    fun carriedStrings(v: Visit, from: Visit?): Set<String> {
        // The map is keyed by label but read by historyLabel, so a renamed string still finds its
        // earlier test. With repeated labels, the last one wins.
        val earlier = from?.stringTests.orEmpty().associateBy { it.label }
        return v.stringTests.filter { t ->
            t.carriedUnchanged ||
                (from != null && from.id != v.id && earlier[t.historyLabel]?.let { it.unmarked() == t.unmarked() } == true &&
                    t.jars.isNotEmpty())
        }.map { it.label }.toSet()
    }

    /** As [carriedStrings], with the visit it carried from looked up in [history]. */
    fun carriedStrings(v: Visit, history: List<Visit>): Set<String> {
        // The named source is used only when it is non-blank and not the visit itself; otherwise
        // the unit's previous visit is found afresh.
        val from = history.firstOrNull { it.id == v.carriedOverFromVisitId && it.id.isNotBlank() && it.id != v.id }
            ?: previousFor(v, history)
        return carriedStrings(v, from)
    }

    /**
     * What of [v] still stands as carried from [prev]; the visit named by
     * [Visit.carriedOverFromVisitId] is preferred when [lookup] finds it.
     */
    fun stillCarriedOver(v: Visit, prev: Visit?, lookup: (String) -> Visit? = { null }): CarriedOver {
        // The default lookup finds nothing, so without one, prev is always used.
        val from = v.carriedOverFromVisitId.takeIf { it.isNotBlank() && it != v.id }?.let(lookup) ?: prev
        val parameters = v.parameterSources.count { (id, src) -> src == CARRIED && !v.parameters[id].isNullOrBlank() }
        val comments = v.checklist.count { it.carriedComment.isNotBlank() && it.comment == it.carriedComment }
        val labels = carriedStrings(v, from)
        // A visit with no string tests reports false, not the vacuous true of all on an empty
        // list.
        val strings = v.stringTests.isNotEmpty() && v.stringTests.all { it.label in labels }
        // Notes count as carried only when at least one section has text and all six sections
        // match after trimming.
        val notes = from != null && from.id != v.id && sections(v.serviceNotes).any { it.isNotBlank() } &&
            sections(v.serviceNotes) == sections(from.serviceNotes)
        return CarriedOver(
            any = parameters > 0 || comments > 0 || strings || notes,
            parameters = parameters,
            checklistComments = comments,
            strings = strings,
            serviceNotes = notes,
            stringLabels = labels,
        )
    }

    /** A PDU section taken from an earlier report: each of its readings marked carried. */
    fun carried(s: PduSection): PduSection =
        s.copy(sources = s.sources + s.readings.filterValues { it.isNotBlank() }.mapValues { CARRIED })

    /**
     * The order must stay fixed, because the lists are compared element by element.
     */
    private fun sections(n: ServiceNotes): List<String> =
        listOf(n.inspection, n.measurements, n.batteries, n.checklist, n.outlook, n.events).map { it.trim() }

    /**
     * The reference impedance (mΩ) a string is read against: the previous visit's reference for
     * the same string, else the unit's reference for that string position, else its first.
     * 0.0 when none is known.
     */
    fun referenceFor(unit: UpsUnit, previous: Visit?, stringLabel: String, index: Int): Double {
        // The previous visit's test may match by label or by historyLabel. A reference of zero or
        // less is skipped.
        previous?.stringTests
            ?.firstOrNull { it.label == stringLabel || it.historyLabel == stringLabel }
            ?.referenceImpedanceMilliOhm?.takeIf { it > 0.0 }
            ?.let { return it }
        val refs = unit.battery.referenceImpedanceMilliOhm.filter { it > 0.0 }
        // With refs [0.0, 3.8], both index 0 and index 1 give 3.8, and an index past the end also
        // gives 3.8.
        return unit.battery.referenceImpedanceMilliOhm.getOrNull(index)?.takeIf { it > 0.0 }
            ?: refs.firstOrNull() ?: 0.0
    }

    // ---- Seeding a new visit ------------------------------------------------------------------

    /**
     * Where a new visit for [unitId] starts, from the unit's [visits]: the last visit done before
     * [now], the work order it goes under ([workOrder], else the newest order not older than that
     * visit) and the unit's earlier visits, newest first.
     */
    fun startFor(
        unitId: String,
        visits: List<Visit>,
        workOrder: Visit? = null,
        now: LocalDateTime = LocalDateTime.now(),
    ): Start {
        // An ISO date string, so it compares correctly with startedAt.take(10).
        val today = now.toLocalDate().toString()
        // The given work order is included even if it is filed under another unit.
        val mine = visits.filter { it.unitId == unitId || it.id == workOrder?.id }
        val history = mine
            .filter { !isWorkOrder(it) && it.startedAt.isNotBlank() && it.startedAt.take(10) <= today }
            .sortedByDescending { it.startedAt }
        // A visit from today counts only once completed, so the visit being started now is not
        // taken as its own previous.
        val previous = pickPrevious(history.filter { it.startedAt.take(10) < today || it.completed })
        // Only orders dated on or after the previous visit's day qualify. With no previous visit,
        // any order does.
        val header = workOrder ?: mine
            .filter { isWorkOrder(it) && (previous == null || it.startedAt.take(10) >= previous.startedAt.take(10)) }
            .maxByOrNull { it.startedAt }
        return Start(previous, header, history)
    }

    /**
     * A fresh visit for [unit] at [site], filed under [header]'s job and carrying over what
     * [previous] recorded. [carriedHistory] (newest first) fills open findings and string tests
     * the previous visit did not hold.
     */
    fun newVisit(
        unit: UpsUnit,
        site: Site,
        previous: Visit?,
        header: Visit?,
        now: LocalDateTime = LocalDateTime.now(),
        carriedHistory: List<Visit> = emptyList(),
    ): Visit {
        // With nanos dropped, toString also omits zero seconds, e.g. "2025-03-01T09:15". Date
        // comparisons use only the first 10 characters, so they are unaffected.
        val started = now.withNano(0).toString()
        var v = Visit(
            id = newId(now),
            unitId = unit.id,
            unit = unit,
            site = site,
            startedAt = started,
            checklist = Checklist.blankEntriesFor(unit),
        )
        if (header != null) {
            v = v.copy(
                jobNumber = header.jobNumber,
                contractNumber = header.contractNumber,
                jobSummary = header.jobSummary,
                workOrderPath = header.workOrderPath.ifBlank { header.dropboxSourcePath },
                workOrderAt = header.workOrderAt.ifBlank { header.startedAt },
                manager = header.manager,
            )
        }
        // With no previous visit, the new visit holds only the blank checklist and the header's
        // job.
        if (previous == null) return v
        val comments = previous.checklist.filter { it.comment.isNotBlank() }.associateBy { it.itemId }
        // When the previous visit holds no strings, they come from the newest history visit that
        // has some. stringsFrom picks that same visit, so carriedFrom names the real origin.
        val strings = previous.stringTests.ifEmpty {
            carriedHistory.firstOrNull { it.id != previous.id && it.stringTests.isNotEmpty() }?.stringTests.orEmpty()
        }
        val stringsFrom = if (previous.stringTests.isNotEmpty()) previous
            else carriedHistory.firstOrNull { it.id != previous.id && it.stringTests.isNotEmpty() }
        // Open findings from the previous visit come first, so on a duplicate key its copy is the
        // one kept. A finding without an id is keyed by origin and title.
        val openFindings = (listOf(previous) + carriedHistory)
            .flatMap { h -> h.findings.filter { it.isOpen }.map { f -> f.copy(originVisitId = f.originVisitId.ifBlank { h.id }) } }
            .distinctBy { it.id.ifBlank { it.originVisitId + "|" + it.title } }
        // Blank readings are not carried, so they never count as "still carried".
        val carriedParams = previous.parameters.filterValues { it.isNotBlank() }
        return v.copy(
            manager = v.manager.ifBlank { previous.manager },
            parameters = carriedParams,
            parameterLabels = previous.parameterLabels,
            parameterSources = carriedParams.mapValues { CARRIED },
            headerFlags = previous.headerFlags,
            previousActionRequired = previous.actionRequired,
            checklist = v.checklist.map { e ->
                comments[e.itemId]?.let { p -> e.copy(comment = p.comment, flagged = p.flagged, carriedComment = p.comment) } ?: e
            },
            stringTests = stringsFrom?.let { from -> strings.map { it.unmarked().carriedFrom(from) } }.orEmpty(),
            findings = openFindings,
            roomTemperatureC = null,
            carriedOverFromVisitId = previous.id,
            carriedOverFromDate = previous.startedAt,
        )
    }

    /**
     * The visit Start should open rather than create: one placed under [workOrder] (by its file or
     * job), else one filed under [job], else one still under way. Imported documents and work
     * orders never count.
     */
    fun existingFor(unitId: String, unitVisits: List<Visit>, workOrder: Visit?, job: String, today: String): Visit? {
        // Excluded: imported documents ("imp-" ids), work orders, and the given order itself.
        val own = unitVisits
            .filter { it.unitId == unitId && !it.id.startsWith("imp-") && !isWorkOrder(it) && it.id != workOrder?.id }
            .sortedByDescending { it.startedAt }
        // With a work order, only its file or its job can match; an unrelated visit that is still
        // under way is never reused.
        if (workOrder != null) {
            val path = workOrder.dropboxSourcePath
            val woJob = workOrder.jobNumber.trim()
            return own.firstOrNull { path.isNotBlank() && it.workOrderPath == path }
                ?: own.firstOrNull { woJob.isNotBlank() && it.jobNumber.trim() == woJob }
        }
        val j = job.trim()
        // Tried in order: the job, then an unfinished visit started today, then any unfinished
        // visit never issued.
        return own.firstOrNull { j.isNotBlank() && it.jobNumber.trim() == j }
            ?: own.firstOrNull { !it.completed && it.startedAt.take(10) == today.take(10) }
            ?: own.firstOrNull { !it.completed && it.issuedAt.isBlank() }
    }

    /** The unit record with the work order's stated facts placed over it; the record's id stays. */
    fun unitFromWorkOrder(rec: UpsUnit, wo: UpsUnit): UpsUnit =
        UnitRecords.fillBlanks(wo.copy(id = rec.id, kind = wo.kind.ifBlank { rec.kind }), rec)

    /** The site record with the work order's stated facts placed over it. */
    fun siteFromWorkOrder(rec: Site, wo: Site): Site = UnitRecords.fillSite(wo, rec)

    private val ID_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    /** "v-20250301-091500-3fa2": sortable by time, unique by the random tail. */
    fun newId(now: LocalDateTime = LocalDateTime.now()): String =
        "v-" + now.format(ID_TIME) + "-" + UUID.randomUUID().toString().take(4)
}

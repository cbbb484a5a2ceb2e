package com.rentania.upspm.core.visit

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Repairs the data folder's units: a unit whose visits name more than one machine (different
 * usable serials) is split, one group keeping the unit and each other machine moving to a unit
 * of its own; blank job numbers are read from the report's file name. Everything is planned
 * first ([plan]), then carried out with an undo journal ([apply], [undo]).
 */
object UnitRepair {

    /** One group of a split unit: the unit it ends up under and its visits. */
    data class Group(val unitId: String, val keeps: Boolean, val visits: List<Visit>)

    /** A unit whose visits are split into [groups]. */
    data class Split(val unitId: String, val groups: List<Group>)

    /** One visit moving from unit [from] to unit [to]. */
    data class Move(
        val visitId: String,
        val startedAt: String,
        val from: String,
        val to: String,
        val workOrder: Boolean,
        val completed: Boolean,
        val label: String,
    )

    /** A blank job number read from the visit's file name. */
    data class Job(val visitId: String, val jobNumber: String, val path: String)

    /** A unit record the repair writes, and why. */
    data class Record(val unitId: String, val why: String, val unit: UpsUnit, val site: Site)

    /**
     * Everything one repair run would do. The repair is planned from visits alone, and nothing
     * here touches the store.
     */
    data class Plan(
        val splits: List<Split>,
        val moves: List<Move>,
        val jobs: List<Job>,
        val records: List<Record>,
        /** dropbox-state.json entries that name a split unit. */
        val stateRefs: List<String>,
    ) {
        /**
         * Records and stateRefs arise only from splits, so a plan with no splits, moves or jobs
         * has nothing else to carry out.
         */
        val empty: Boolean get() = splits.isEmpty() && moves.isEmpty() && jobs.isEmpty()
    }

    /** The undo journal: every visit the repair changed, as it was before. */
    @Serializable
    private data class Journal(val at: String, val visits: List<String>)

    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /** Every visit without its large table XML: enough to plan with. */
    fun loadLight(store: FileStore): List<Visit> =
        store.listVisits().map { it.copy(parameterTablesXml = emptyList(), legacyParameterTableXml = "") }

    /** The job code in a report's file name: "Office - 25607-ABC123.docx" gives "25607". */
    private val DOC_CODE = Regex("-\\s*(\\d{4,6})-([A-Za-z0-9]+)$")

    /**
     * Both "/" and "\" separators are stripped, then ".docx" and a trailing "rev N": "Office -
     * 25607-ABC123 rev 2.docx" still gives "25607".
     */
    private fun jobInName(path: String): String? {
        val base = path.substringAfterLast('/').substringAfterLast('\\').replace(Regex("(?i)\\.docx$"), "")
            .replace(Regex("(?i)\\s+rev\\s*\\d+$"), "")
        return DOC_CODE.find(base)?.groupValues?.get(1)
    }

    /** The id a machine of serial [serial] gets when it is split off. */
    private fun unitIdFor(serial: String): String {
        // Derived from the serial alone, so planning again gives the same id, and one serial split
        // off two units lands on one new unit. The id keeps 12 hex digits (48 bits).
        val d = MessageDigest.getInstance("SHA-1").digest(("sn:" + serial.uppercase()).toByteArray(Charsets.UTF_8))
        return "u-" + d.joinToString("") { "%02x".format(it) }.take(12)
    }

    fun plan(units: List<UnitSnapshot>, visits: List<Visit>, dropboxState: String): Plan {
        val splits = mutableListOf<Split>()
        val moves = mutableListOf<Move>()
        val records = mutableListOf<Record>()
        val known = units.associateBy { it.unit.id }
        // Sorting by unit id keeps the plan in the same order from run to run.
        for ((unitId, vs) in visits.groupBy { it.unitId }.toSortedMap()) {
            val bySerial = vs.groupBy { UnitIdentity.idSerial(it.unit.serialNumber) }
            val serials = bySerial.keys.filter { it.isNotBlank() }
            // Blank serials do not count, so a unit with one usable serial plus some blanks is
            // left as it is.
            if (serials.size < 2) continue
            // The machine with the most visits (then the latest one) keeps the unit.
            val keeper = serials.maxWith(
                compareBy<String> { bySerial.getValue(it).size }.thenBy { s -> bySerial.getValue(s).maxOf { it.startedAt } },
            )
            // Visits with no usable serial go with the machine of the same office, else the keeper.
            val officeOf = serials.flatMap { s -> bySerial.getValue(s).mapNotNull { VisitJson.officeName(it)?.lowercase()?.let { o -> o to s } } }
                .groupBy({ it.first }, { it.second })
            val grouped = serials.associateWith { bySerial.getValue(it).toMutableList() }
            bySerial[""].orEmpty().forEach { v ->
                val s = VisitJson.officeName(v)?.lowercase()?.let { officeOf[it]?.distinct()?.singleOrNull() } ?: keeper
                grouped.getValue(s).add(v)
            }
            val groups = grouped.map { (serial, gv) ->
                val to = if (serial == keeper) unitId else unitIdFor(serial)
                Group(to, serial == keeper, gv.sortedBy { it.startedAt })
            }.sortedByDescending { it.keeps }
            splits += Split(unitId, groups)
            for (g in groups) {
                // Every group holds at least one visit of its serial, so maxBy cannot fail. The
                // newest visit supplies the record's serial and site.
                val newest = g.visits.maxBy { it.startedAt }
                // Only the non-keeper groups produce moves, because the keeper's visits already
                // sit under unitId.
                if (!g.keeps) g.visits.forEach { v ->
                    moves += Move(v.id, v.startedAt, unitId, g.unitId, VisitFactory.isWorkOrder(v), v.completed,
                        VisitJson.officeName(v) ?: v.site.customerName)
                }
                val why = if (g.keeps) "kept after split of $unitId" else "new unit split from $unitId"
                val base = if (g.keeps) known[unitId]?.unit ?: newest.unit else newest.unit
                records += Record(g.unitId, why, base.copy(id = g.unitId, serialNumber = newest.unit.serialNumber), newest.site)
            }
        }
        // Covers every visit, not only split ones. The source path is tried before the work order
        // path, and a visit whose names hold no code gets no job.
        val jobs = visits.filter { it.jobNumber.isBlank() }.mapNotNull { v ->
            listOf(v.dropboxSourcePath, v.workOrderPath).filter { it.isNotBlank() }
                .firstNotNullOfOrNull { p -> jobInName(p)?.let { Job(v.id, it, p) } }
        }
        val split = splits.map { it.unitId }.toSet()
        // A state file that does not parse gives no refs rather than failing the plan. An entry
        // matches when its key or text contains a split unit id, or its text equals a moved visit
        // id.
        val stateRefs = runCatching {
            if (dropboxState.isBlank() || split.isEmpty()) emptyList()
            else {
                val moved = moves.map { it.visitId }.toSet()
                refs(json.parseToJsonElement(dropboxState).jsonObject, "").filter { (k, value) ->
                    split.any { it in k || it in value } || value in moved
                }.map { it.first }
            }
        }.getOrDefault(emptyList())
        return Plan(splits, moves, jobs, records, stateRefs)
    }

    /** Every leaf of a JSON object as (dotted key, text). */
    private fun refs(o: JsonObject, prefix: String): List<Pair<String, String>> = o.entries.flatMap { (k, v) ->
        val key = if (prefix.isEmpty()) k else "$prefix.$k"
        when (v) {
            is JsonObject -> refs(v, key)
            is JsonPrimitive -> listOf(key to v.content)
            else -> listOf(key to v.toString())
        }
    }

    /**
     * Carries out [plan]: the journal (every visit as it was) is written first, then the visits
     * move and take their job numbers.
     */
    fun apply(store: FileStore, plan: Plan, journal: File, now: String) {
        val moveTo = plan.moves.associate { it.visitId to it.to }
        val jobOf = plan.jobs.associate { it.visitId to it.jobNumber }
        // A visit that both moves and takes a job number is loaded, journaled and saved once.
        val ids = (moveTo.keys + jobOf.keys).toSortedSet()
        val before = ids.map { store.loadVisit(it) }
        // Written before any save, so an interrupted run can still be undone. It replaces any
        // journal already at that path, so undo reaches only the latest apply.
        journal.writeText(json.encodeToString(Journal.serializer(), Journal(now, before.map { VisitJson.encode(it) })))
        val record = plan.records.associateBy { it.unitId }
        for (v in before) {
            var out = v
            moveTo[v.id]?.let { to ->
                val unit = record[to]?.unit?.let { UnitRecords.fillBlanks(v.unit.copy(id = to), it) } ?: v.unit.copy(id = to)
                out = out.copy(unitId = to, unit = unit)
            }
            jobOf[v.id]?.let { out = out.copy(jobNumber = it) }
            // Only visits that actually changed are rewritten.
            if (out != v) store.saveVisit(out)
        }
    }

    /** Puts back every visit [journal] holds; returns how many. */
    fun undo(store: FileStore, journal: File): Int {
        // Fails with IllegalArgumentException when there is no journal.
        require(journal.isFile) { "No undo journal at ${journal.path}" }
        val j = json.decodeFromString(Journal.serializer(), journal.readText())
        // Each visit goes back whole, as journaled, so edits made since apply are overwritten.
        j.visits.forEach { store.saveVisit(VisitJson.decode(it)) }
        return j.visits.size
    }

    /** Reports saved twice: visits of one unit on one day with the same readings and strings. */
    fun duplicates(store: FileStore): List<List<Visit>> =
        loadLight(store)
            .filter { it.startedAt.isNotBlank() }
            .groupBy { v -> listOf(v.unitId, v.startedAt.take(10), v.parameters.toSortedMap().toString(),
                v.stringTests.joinToString("/") { it.unmarked().print() }) }
            .values.filter { it.size > 1 }
            .map { g -> g.sortedBy { it.id } }
            .sortedWith(compareBy({ it.first().unitId }, { it.first().startedAt }))
}

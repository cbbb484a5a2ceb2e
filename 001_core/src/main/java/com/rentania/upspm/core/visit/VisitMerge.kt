package com.rentania.upspm.core.visit

import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Three-way merge of a job's visit.json so two devices can't clobber each other.
 *
 * Rules — field by field against the common ancestor [base]:
 *   - photo fields (photos, the tombstone ledger, the capture echo) are left to
 *     PhotoSync.merge;
 *   - server-owned fields take the server's value;
 *   - batteryTest.chosenByHand is sticky — a by-hand marking outranks an auto-pick;
 *   - only the server changed a field → adopt the change; only local changed → keep it;
 *     both changed (or no ancestor) → a conflict, which the server wins when its copy
 *     is completed or issued.
 */
object VisitMerge {

    /** The merged visit plus which fields came from the server and which conflicted. */
    data class Result(
        val visit: Visit,
        val tookServer: List<String>,
        val conflicts: List<String>,
        /** True when the server's copy is completed or issued, so conflicts take its values. */
        val serverWon: Boolean,
    )

    /** Fields the server owns outright — read through verbatim. */
    private val SERVER_KEYS = setOf(
        "dropboxSourcePath", "workOrderPath", "dropboxReportPath",
        "dropboxUploadedAt", "issuedAt", "revision",
        "hoursSentKey", "hoursSentAt", "hoursSentPath", "hoursProblem",
        "reportFolder", "reportMoves", "officeSent",
        "previousMarks", "issuedLayout",
    )

    /** Skipped in the field merge; PhotoSync merges them afterwards. */
    private val PHOTO_KEYS = setOf("photos", "deletedPhotoIds", "generexCapture")

    /** Large fields a server copy may leave out; an empty server value is not a change. */
    private val SLIM_KEYS = setOf("parameterTablesXml", "legacyParameterTableXml")

    fun threeWay(
        base: Visit?,
        local: Visit,
        server: Visit,
        assume: ZoneId = ZoneOffset.UTC,
    ): Result {
        val fmt = VisitJson.format
        val b = base?.let { fmt.encodeToJsonElement(Visit.serializer(), it).jsonObject }
        val l = fmt.encodeToJsonElement(Visit.serializer(), local).jsonObject
        val s = fmt.encodeToJsonElement(Visit.serializer(), server).jsonObject

        // A completed or issued server copy decides every conflicting field.
        val serverWins = server.completed || server.issuedAt.isNotBlank()

        /**
         * Keys later added from the server land after local's keys, in the server's order.
         */
        val out = LinkedHashMap(l) // start from local: preserves key order
        val took = mutableListOf<String>()
        val conflicts = mutableListOf<String>()
        (l.keys + s.keys).forEach { key ->
            if (key in PHOTO_KEYS) return@forEach // merged by PhotoSync below
            val lv = l[key]
            val sv = s[key]
            when {
                // A server key absent on the server keeps local's value instead of being removed.
                key in SERVER_KEYS -> sv?.let { out[key] = it }
                // Compared as encoded JSON, so equal values with the same structure count as equal
                // regardless of the Visit instances.
                lv == sv -> Unit // same (or both absent): keep local's spelling
                // Checked before the ancestor rules, so a blank server copy of a large table never
                // overwrites or conflicts with local's filled one.
                key in SLIM_KEYS && empty(sv) -> Unit // server shed it: not a change
                // If only local marked by hand, local's value stays and the key is not reported as
                // taken or conflicting.
                key == "batteryTest" && byHand(lv) != byHand(sv) -> {
                    // Whichever side marked by hand keeps it.
                    if (byHand(sv)) { sv?.let { out[key] = it }; took.add(key) }
                }
                // A null sv means the server dropped the key; removing it lets decoding fall back
                // to the field's default.
                b != null && lv == b[key] -> {
                    // Only the server changed: server's word wins.
                    if (sv != null) out[key] = sv else out.remove(key)
                    took.add(key)
                }
                b != null && sv == b[key] -> Unit // only local changed: keep it
                else -> {
                    // With no base every divergent field lands here, so a first sync reports all
                    // differences as conflicts.
                    conflicts.add(key) // divergent edit of one field, or no ancestor
                    if (serverWins) {
                        if (sv != null) out[key] = sv else out.remove(key)
                        took.add(key)
                    }
                }
            }
        }

        /**
         * Photo fields in out are still local's; PhotoSync.merge combines them with the server's.
         */
        val unioned = PhotoSync.merge(fmt.decodeFromJsonElement(Visit.serializer(), JsonObject(out)), server, assume)
        return Result(unioned, took, conflicts, serverWins)
    }

    private fun empty(e: JsonElement?): Boolean {
        val t = e?.toString()
        // Whitespace-free JSON text is compared, so only an empty string, an empty array or JSON
        // null counts as empty; "{}" and zero do not.
        return t == null || t == "\"\"" || t == "[]" || t == "null"
    }

    /**
     * Only a JSON boolean true counts; the string "true" encodes as "\"true\"" and fails.
     */
    private fun byHand(e: JsonElement?): Boolean =
        (e as? JsonObject)?.get("chosenByHand")?.toString() == "true"
}

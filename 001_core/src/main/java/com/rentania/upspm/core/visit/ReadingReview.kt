package com.rentania.upspm.core.visit

import com.rentania.upspm.core.legacy.LegacyTables
import com.rentania.upspm.core.report.ParameterLayouts

/**
 * Joins a visit's typed/confirmed/carried parameters with the previous visit's so the engineer
 * can review what will go into the report, grouped and triaged per reading.
 */
object ReadingReview {

    enum class Source { PHOTO, TYPED, CONFIRMED, CARRIED, NONE }
    enum class State { NEEDS_REVIEW, MISSING, CHANGED, DONE }

    data class Row(
        val id: String,
        val label: String,
        val group: String,
        val hint: String,
        val today: String,
        val previous: String,
        val source: Source,
        val sourceAt: String,
        val photoId: String,
        val state: State,
    )

    data class Progress(val group: String, val reviewed: Int, val total: Int)

    /**
     * `previous` = the same unit's earlier visit, or null when there is none.
     */
    fun rows(v: Visit, previous: Visit?): List<Row> =
        ParameterLayouts.fields(v.unit.parameterLayout, LegacyTables.thirdIsTotal(v)).map { f ->
            val today = v.parameters[f.id].orEmpty().trim()
            /**
             * A missing previous visit or field yields "", so prev is never null.
             */
            val prev = previous?.parameters?.get(f.id).orEmpty().trim()
            val src = v.parameterSources[f.id].orEmpty()
            val source = when {
                // Only the "photo:" prefix carries an id; the "typed" and "confirmed" prefixes
                // match any suffix, while "carried" must match exactly.
                src.startsWith("photo:") -> Source.PHOTO
                src.startsWith("typed") -> Source.TYPED
                src.startsWith("confirmed") -> Source.CONFIRMED
                src == VisitFactory.CARRIED -> Source.CARRIED
                else -> Source.NONE
            }
            // A carried value that simply repeats the previous reading (or has nothing to compare
            // against) still needs an explicit confirmation before it counts as reviewed.
            val state = when {
                today.isBlank() -> State.MISSING
                // A carried value always needs review on a first visit, since previous is null and
                // there is nothing to compare against.
                source == Source.CARRIED && (previous == null || same(today, prev)) -> State.NEEDS_REVIEW
                // A value is CHANGED only when a previous reading exists and differs after
                // normalising, so a first-time reading is DONE.
                prev.isNotBlank() && !same(today, prev) -> State.CHANGED
                else -> State.DONE
            }
            Row(
                id = f.id,
                label = f.label,
                group = f.group,
                hint = f.hint,
                today = today,
                previous = prev,
                source = source,
                sourceAt = src.substringAfter('@', ""),
                photoId = if (source == Source.PHOTO) src.removePrefix("photo:").substringBefore('@') else "",
                state = state,
            )
        }

    /** Provenance for values just written from photo evidence: "photo:<id>@<at>". */
    fun photoSources(ids: Collection<String>, photoId: String, at: String): Map<String, String> =
        ids.associateWith { "photo:$photoId@$at" }

    /**
     * DONE and CHANGED both count as reviewed; groups keep the order in which they first appear in
     * rows.
     */
    fun progress(rows: List<Row>): List<Progress> =
        rows.groupBy { it.group }.map { (g, rs) ->
            Progress(g, rs.count { it.state == State.DONE || it.state == State.CHANGED }, rs.size)
        }

    /** Next open (needs-review/missing) row after [afterId], wrapping; null when all done. */
    fun next(rows: List<Row>, afterId: String?): Row? {
        val open = rows.filter { it.state == State.NEEDS_REVIEW || it.state == State.MISSING }
        if (open.isEmpty()) return null
        val i = open.indexOfFirst { it.id == afterId }
        // start is -1 when afterId is null or not in rows, so every open row then counts as
        // "after" it and the first open row is taken.
        val start = rows.indexOfFirst { it.id == afterId }
        return when {
            // No anchor yet, or the anchor is no longer open: take the first open row after it
            // in grid order, falling back to the first open row.
            i < 0 -> open.firstOrNull { rows.indexOf(it) > start } ?: open.first()
            else -> open[(i + 1) % open.size]
        }
    }

    private val WS = Regex("\\s+")
    /**
     * Lowercases and strips all whitespace, so "12.5 A" and "12.5a" compare equal.
     */
    private fun norm(s: String) = s.lowercase().replace(WS, "")

    fun same(a: String, b: String): Boolean = norm(a) == norm(b)
}

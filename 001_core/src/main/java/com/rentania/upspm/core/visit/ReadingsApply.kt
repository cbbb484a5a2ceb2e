package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.RuntimeEstimator

/**
 * Applies reading suggestions extracted from meter photos onto a [Visit]. Pure transforms:
 * they touch no DB and hold no state.
 */
object ReadingsApply {

    /**
     * Carry over what a suggestion found besides its readings. Its battery test is taken, marked
     * as following the monthly procedure, only when [accepted] and the visit has none yet. Its
     * string tests replace the visit's when the visit has none or still holds the carried-over
     * ones, each with its reference resolved against [previous].
     */
    fun batteryLog(v: Visit, s: Suggestion, previous: Visit?, accepted: Boolean = false): Visit {
        var out = v
        s.batteryTest?.let { bt ->
            if (accepted && !out.batteryTest.isPresent)
                out = out.copy(batteryTest = bt.copy(chosenByHand = true))
        }
        if (s.strings.isNotEmpty()) {
            // Checked after the battery test may have been taken, so a visit whose string tests
            // were edited by hand keeps them.
            val carried = out.stringTests.isEmpty() || VisitFactory.stillCarriedOver(out, previous).strings
            if (carried) {
                // The index is the test's position in the suggestion and is passed along with its
                // label to resolve the reference.
                out = out.copy(stringTests = s.strings.mapIndexed { i, t ->
                    t.copy(referenceImpedanceMilliOhm = VisitFactory.referenceFor(out.unit, previous, t.label, i))
                })
            }
        }
        return out
    }

    /** True when the suggestion found a battery test that the visit doesn't have yet, so the
     *  suggestion stays pending. */
    fun heldBack(v: Visit, s: Suggestion): Boolean =
        s.batteryTest?.isPresent == true && !v.batteryTest.isPresent

    /**
     * Fill readings from [v]'s suggestions and return the visit with how many values went in.
     * PDU visits read across every PDU; single-UPS visits fill field by field.
     */
    fun fill(v: Visit, previous: Visit?, now: String, logPrevious: Visit? = previous): Pair<Visit, Int> =
        if (v.isPdu) {
            val after = PduReads.applyAll(v)
            // Net growth in reading count: a value that replaces an existing key adds nothing. For
            // example, 10 readings before and 13 after gives 3.
            Pair(after, after.pdus.sumOf { it.readings.size } - v.pdus.sumOf { it.readings.size })
        } else {
            // Drop any deleted-source suggestions before filling.
            fillReadings(withoutRemoved(v), previous, now, logPrevious)
        }

    /**
     * Drop the reading suggestions tied to an already-discarded photo (its source appears in
     * [Visit.deletedPhotoIds]), so a deleted photo's data is never adopted. Returns [v] unchanged
     * when there's nothing to remove.
     */
    fun withoutRemoved(v: Visit): Visit {
        val gone = v.deletedPhotoIds.toSet()
        // The same instance is returned when no readings suggestion comes from a deleted photo.
        if (gone.isEmpty() || v.suggestions.none { it.kind == "readings" && it.source in gone })
            return v
        return v.copy(suggestions = v.suggestions
            .filterNot { it.kind == "readings" && it.source in gone })
    }

    /** Single-panel fill. Fills every field that is blank (or still equal to [previous]'s value)
     *  from each reading suggestion, and leaves the rest of each suggestion pending. */
    private fun fillReadings(v: Visit, previous: Visit?, now: String, logPrevious: Visit?): Pair<Visit, Int> {
        var out = v
        var filled = 0
        for (s in v.suggestions.filter { it.kind == "readings" }) {
            val apply = s.values.filterKeys {
                // Read from the visit as passed in, not from out, so a key filled by an earlier
                // suggestion in this loop still counts as blank here. A later suggestion then
                // overwrites it and the key is counted again.
                val cur = v.parameters[it].orEmpty()
                // A field still equal to the previous visit's value is treated as unfilled. A
                // missing previous value never matches, since cur is never null.
                cur.isBlank() || (previous != null && cur == previous.parameters[it])
            }
            filled += apply.size
            out = out.copy(
                parameters = out.parameters + apply,
                parameterLabels = out.parameterLabels + s.labels.filterKeys { it in apply },
                // Each filled value is tagged to the photo it came from.
                parameterSources = out.parameterSources +
                    ReadingReview.photoSources(apply.keys, s.source, now))
            // A battery test the visit doesn't have yet keeps the suggestion pending.
            val held = heldBack(out, s)
            // Not a confirmed apply: the battery test is not taken, only the string tests carry.
            out = batteryLog(out, s, logPrevious, accepted = false)
            // Keep the unapplied values (and a held battery test) so the technician can fill the
            // rest deliberately; drop the suggestion only when everything is done.
            val rest = s.values - apply.keys
            // The remaining suggestion is re-added at the end of the list with its confidence
            // trimmed to the unapplied keys.
            val kept = out.suggestions.filterNot { it.id == s.id } +
                listOfNotNull(if (rest.isEmpty() && !held) null
                              else s.copy(values = rest, confidence = s.confidence.filterKeys { it in rest }))
            out = out.copy(suggestions = kept)
        }
        return Pair(out, filled)
    }

    /** Accept suggestion [id] and remove it. A readings suggestion writes all its values in,
     *  carries its battery test and string tests, and takes a runtime read off the display. */
    fun accept(
        v: Visit, id: String, profile: AssessmentProfile, previous: Visit?, now: String,
    ): Visit {
        val s = v.suggestions.find { it.id == id } ?: return v
        val applied = if (s.kind == "readings") {
            val merged = batteryLog(v.copy(
                parameters = v.parameters + s.values,
                parameterLabels = v.parameterLabels + s.labels,
                parameterSources = v.parameterSources +
                    s.values.keys.associateWith { "photo:${s.source}@$now" }),
                s, previous, accepted = true)
            // Estimated from the merged visit so the new values count. Only a display-sourced
            // runtime is written.
            val rt = RuntimeEstimator.fromVisit(merged, profile)
            if (rt != null && rt.source == "display")
                merged.copy(estimatedRuntime = rt.text, runtimeSource = rt.source)
            else merged
        } else v
        // Non-readings suggestions are only removed, and the visit is otherwise left unchanged.
        return applied.copy(suggestions = v.suggestions.filterNot { it.id == id })
    }

    /** The PDU section a suggestion (by id) belongs to — null for an unknown id or when no
     *  section matches its source. */
    fun pduFor(v: Visit, id: String): PduSection? =
        v.suggestions.find { it.id == id }?.let { PduReads.sectionFor(v, it.source) }

    /**
     * Apply a PDU-panel suggestion onto its own PDU, replacing that section's readings for every
     * value the suggestion carries. Returns null when the section can't be found, and [v]
     * unchanged for an unknown id.
     */
    fun acceptPdu(v: Visit, id: String): Visit? {
        // An unknown id gives the visit back, while a missing section gives null, so callers can
        // tell the two apart.
        val s = v.suggestions.find { it.id == id } ?: return v
        val section = PduReads.sectionFor(v, s.source) ?: return null
        val mapped = PduReads.map(s.values, s.labels, v.unit.parameterLayout)
        // A section with no matching PDU leaves the visit and the suggestion untouched.
        val fresh = v.pdus.find { it.id == section.id } ?: return v
        // Drop the section's readings for the mapped keys, then apply the mapped values.
        val (next) = PduReads.apply(fresh.copy(readings = fresh.readings - mapped.readings.keys), mapped)
        val pdus = v.pdus.map { if (it.id == section.id) next else it }
        return v.copy(
            pdus = pdus,
            suggestions = v.suggestions.filterNot { it.id == id })
    }
}

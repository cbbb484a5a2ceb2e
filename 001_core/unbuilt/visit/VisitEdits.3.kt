/*
 * Applies a list of field edits to an immutable Visit and returns a new Visit built by copying.
 * apply passes each op through applyOne in order with one shared Context, then reconciles photo
 * stamps by comparing the starting visit with the final one. The private helpers turn edits of one
 * part (unit, battery system, site, engineers, contacts) into whole-visit edits. They find string
 * tests, PDUs, findings and photos by label, id or index, and throw IllegalArgumentException when
 * the target is absent.
 */
package com.rentania.upspm.core.visit

import com.rentania.upspm.core.battery.AssessmentProfile
import com.rentania.upspm.core.battery.RuntimeAuto
import com.rentania.upspm.core.time.Stamps
import java.time.LocalDateTime

object VisitEdits {

    /** Field name to the edit that writes a typed value into a visit. */
    val FIELDS: Map<String, (Visit, String) -> Visit>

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
        // Drops nanoseconds so the text has at most seconds precision. LocalDateTime.toString also
        // omits the seconds when they are zero, so 10:05:00 gives "…T10:05".
        val stamp: String get() = now.withNano(0).toString()

        /** The survey-notes inputs for this edit. */
        fun notesInputs(): NotesDrafts.Inputs = NotesDrafts.Inputs(
            previous = previous,
            carriedFrom = carriedFrom,
            unitVisits = unitVisits,
            profile = profile,
            visitDate = now.toLocalDate()
        )

        /** Survey-note sources excluding the visit being edited. */
        fun notesFrom(v: Visit) =
            listOfNotNull(carriedFrom, previous?.takeIf { it.id != v.id && it.unitId == v.unitId })
    }

    /**
     * Each op sees the result of the ones before it. PhotoSync receives the original visit rather
     * than any intermediate one, so its diff spans every op at once. With no ops, after equals
     * visit.
     */
    fun apply(visit: Visit, ops: List<Op>, ctx: Context): Visit =
        ops.fold(visit) { v, op -> applyOne(v, op, ctx) }.let { after ->
            // Reconcile photo stamps against the full before/after diff.
            PhotoSync.stamp(visit, after, Stamps.utcNow())
        }

    /** Re-derive the estimate from other visits' runtime tests; UPS visits
     *  only. */
    private fun refreshed(v: Visit, ctx: Context): Visit =
        if (v.isPdu) v
        else RuntimeAuto.refresh(
            visit = v,
            profile = ctx.profile,
            previousEstimate = ctx.previous?.estimatedRuntime?.takeIf { it.isNotBlank() },
            carryForward = listOfNotNull(ctx.previous)
        )

    // -------------------------- helpers --------------------------

    private fun bad(message: String): Nothing = throw IllegalArgumentException(message)

    /**
     * Blank input yields null, which clears the field. A decimal comma is accepted, so "3,5" gives
     * 3.5. "1,234.5" becomes "1.234.5", which fails to parse and throws.
     */
    private fun num(s: String): Double? {
        val t = s.trim().replace(',', '.')
        if (t.isEmpty()) return null
        return t.toDoubleOrNull() ?: bad("\"$s\" is not a number")
    }

    /**
     * This helper and the two after it lift an edit of one nested part into an edit of the whole
     * Visit by copying the result back into that slot.
     */
    private fun unit(f: (UpsUnit, String) -> UpsUnit) = { v: Visit, s: String ->
        v.copy(unit = f(v.unit, s))
    }

    private fun battery(f: (BatterySystem, String) -> BatterySystem) = { v: Visit, s: String ->
        v.copy(batterySystem = f(v.batterySystem, s))
    }

    private fun site(f: (Site, String) -> Site) = { v: Visit, s: String ->
        v.copy(site = f(v.site, s))
    }

    /**
     * i is zero-based even though the message says 1 or 2. mapIndexed only replaces an existing
     * entry, so with a one-element list an edit at index 1 changes nothing.
     */
    private fun engineer(i: Int) = { v: Visit, s: String ->
        if (i !in 0..1) bad("Engineer is 1 or 2")
        v.copy(engineers = v.engineers.mapIndexed { idx, e -> if (idx == i) s else e })
    }

    /**
     * The list is rebuilt as exactly two contacts, filling gaps with Contact() and dropping any
     * beyond the second.
     */
    private fun contact(i: Int, f: (Contact, String) -> Contact) = { v: Visit, s: String ->
        if (i !in 0..1) bad("Contact is 1 or 2")
        val contacts = (0..1).map { idx -> v.contacts.getOrElse(idx) { Contact() } }
        v.copy(contacts = contacts.mapIndexed { idx, c -> if (idx == i) f(c, s) else c })
    }

    /**
     * Every string test carrying this label is rewritten, not only the first.
     */
    private fun strings(v: Visit, label: String, f: (StringTest) -> StringTest): Visit {
        if (v.stringTests.none { it.label == label }) bad("There is no String $label on this visit.")
        return v.copy(stringTests = v.stringTests.map { if (it.label == label) f(it) else it })
    }

    private fun pdu(v: Visit, id: String, f: (PduSection) -> PduSection): Visit {
        if (v.pdus.none { it.id == id }) bad("That PDU is not on this visit any more.")
        return v.copy(pdus = v.pdus.map { if (it.id == id) f(it) else it })
    }

    /**
     * index is a zero-based position in findings, checked against the current list.
     */
    private fun finding(v: Visit, index: Int, f: (Finding) -> Finding): Visit {
        if (index !in v.findings.indices) bad("That finding is not on this visit any more.")
        return v.copy(findings = v.findings.mapIndexed { i, x -> if (i == index) f(x) else x })
    }

    private fun photo(v: Visit, id: String, f: (Photo) -> Photo): Visit {
        if (v.photos.none { it.id == id }) bad("That photo is no longer on this visit.")
        return v.copy(photos = v.photos.map { if (it.id == id) f(it) else it })
    }

}

package com.rentania.upspm.core.visit

import com.rentania.upspm.core.legacy.PduImport
import java.time.Duration
import java.time.LocalDateTime

/**
 * Visit-level PDU plumbing: switching Unit kind, and the camera's PDU No. rules.
 */
object PduVisit {
    /** Picture timestamps this close belong to one session. */
    const val BATCH_MINUTES = 10L

    /**
     * Switch the Unit kind, rebuilding the checklist for the new kind while keeping
     * existing answers. Switching to PDU with no blocks yet seeds them from the linked
     * tables XML, or else from the job summary and source path; a single unlinked
     * block is then filled from the visit's non-blank loose parameters.
     */
    fun setKind(v: Visit, kind: UnitKind): Visit {
        // Returns unchanged only when the kind already matches, except a PDU visit with no blocks,
        // which falls through so the blocks get seeded.
        if (UnitKind.of(v.unit.kind) == kind && (kind != UnitKind.PDU || v.pdus.isNotEmpty())) return v
        val unit = v.unit.copy(kind = kind.id)
        val have = v.checklist.associateBy { it.itemId }
        // Answers are matched by item id; items absent from the new kind's list are dropped, and
        // new items start as empty entries.
        val checklist = Checklist.itemsFor(unit).map { have[it.id] ?: ChecklistEntry(it.id) }
        var out = v.copy(unit = unit, checklist = checklist)
        if (kind == UnitKind.PDU && out.pdus.isEmpty()) {
            val linked =
                PduImport.fromTablesXml(v.parameterTablesXml).map(VisitFactory::carried)
            out = out.copy(pdus = linked.ifEmpty {
                Pdu.sectionsFor(
                    unit,
                    v.jobSummary,
                    v.dropboxSourcePath
                )
            })
            (out.pdus.singleOrNull()?.takeIf { linked.isEmpty() })?.let { section ->
                val values = v.parameters.filterValues { it.isNotBlank() }
                if (values.isNotEmpty()) {
                    val loose = PduReads.map(values, v.parameterLabels, v.unit.parameterLayout)
                    // Only the first component of the result is kept; the second value returned by
                    // apply is dropped here.
                    out = out.copy(pdus = listOf(PduReads.apply(section, loose).first))
                }
            }
            // Runs on every seeding path, whether the blocks came from the linked tables, the job
            // summary or the loose parameters.
            out = PduReads.applyAll(out)
        }
        return out
    }

    /**
     * Only the first 19 characters are parsed, so trailing fractions or zone suffixes are ignored;
     * an unparseable stamp gives null.
     */
    private fun at(s: String): LocalDateTime? =
        runCatching { LocalDateTime.parse(s.take(19)) }.getOrNull()

    /** Both stamps parse and lie within [BATCH_MINUTES] of each other. */
    fun sameBatch(a: String, b: String): Boolean {
        val x = at(a) ?: return false
        val y = at(b) ?: return false
        // Order-independent and inclusive: stamps exactly 10 minutes apart still count as one
        // batch.
        return Duration.between(x, y).abs().toMinutes() <= BATCH_MINUTES
    }

    /**
     * The PD that a newly-taken Infrared photo reads against by default: the
     * previous photo's block, but only when that block still exists and the
     * previous photo was taken in the same batch. Otherwise, and for other
     * kinds, "".
     */
    fun defaultPdu(v: Visit, kind: PhotoKind, takenAt: String): String {
        if (!v.isPdu || kind != PhotoKind.INFRARED) return ""
        val prev = v.photos.lastOrNull() ?: return ""
        return prev.pduId.takeIf { it.isNotBlank() && v.pdus.any { s -> s.id == it } }
            ?.takeIf { sameBatch(prev.takenAt, takenAt) }.orEmpty()
    }

    /**
     * Assign one photo to a PDU block. When [pduId] is non-blank, the unassigned
     * Infrared photos directly following it in the same batch get the same block,
     * and the assignment is then applied to the readings.
     */
    fun assign(v: Visit, photoId: String, pduId: String): Visit {
        val i = v.photos.indexOfFirst { it.id == photoId }
        if (i < 0) return v
        val follow = HashSet<String>()
        if (pduId.isNotBlank()) {
            var prev = v.photos[i]
            // Each follower is compared with the photo before it, not the first one, so a chain of
            // 8-minute gaps can span more than 10 minutes.
            for (p in v.photos.drop(i + 1)) {
                if (p.kind == PhotoKind.INFRARED && p.pduId.isBlank() &&
                    sameBatch(prev.takenAt, p.takenAt)
                ) {
                    follow += p.id
                    prev = p
                } else break
            }
        }
        val out = v.copy(
            photos = v.photos.map {
                if (it.id == photoId || it.id in follow) it.copy(pduId = pduId) else it
            }
        )
        // Clearing a block (blank id) updates only the photo itself and leaves the readings
        // untouched.
        return if (pduId.isBlank()) out else PduReads.applyPhoto(out, photoId)
    }

}

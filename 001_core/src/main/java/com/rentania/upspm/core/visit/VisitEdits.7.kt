package com.rentania.upspm.core.visit

object VisitEdits {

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
        return f.copy(id = id, reference = op.value, updates = f.updates + note)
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

}

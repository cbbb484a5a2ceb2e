package com.rentania.upspm.core.visit

/**
 * Callout / EMERGENCY jobs get a single Work Notes field instead of the
 * structured PM notes.
 */
object CalloutNotes {

    /** Key of the Callout's Work Notes field. */
    const val KEY = "work"

    /** Scope items shown at the top of a Callout. */
    val SCOPE: List<String> = listOf(
        "Troubleshoot UPS.",
    )

    /** The single-note Callout layout applies to EMERGENCY jobs that are
     *  not PDU visits (see [Visit.isPdu]). */
    fun layout(v: Visit): Boolean =
        !v.isPdu && JobType.of(v) == JobType.EMERGENCY &&
            // Imported ("imp-") visits that carry PM notes only use the
            // one-note layout when their Work Notes already hold text.
            (!v.id.startsWith("imp-") ||
                !JobType.pmNotes(v) ||
                v.serviceNotes.work.isNotBlank())

    /** The Callout's single Work Notes text, trimmed. */
    fun text(v: Visit): String = v.serviceNotes.work.trim()
}

package com.rentania.upspm.core.battery

import com.rentania.upspm.core.visit.Visit

/**
 * Keeps a visit's estimated runtime in step with its readings, on every edit.
 *
 * A runtime the engineer typed (a value with no source that is not the previous report's)
 * is left alone; anything else is worked out again by [RuntimeEstimator] whenever an
 * estimate can be made, and kept as it stands when none can.
 */
object RuntimeAuto {

    /** The visit with its runtime re-derived, or [visit] itself when nothing changes. */
    fun refresh(
        visit: Visit,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        previousEstimate: String?,
        carryForward: List<Visit>,
    ): Visit {
        // A typed runtime is kept even when an estimate could be made.
        if (typed(visit, previousEstimate)) return visit
        // With no estimate the stored runtime stays, even one derived earlier.
        val e = RuntimeEstimator.fromVisit(visit, profile, carryForward) ?: return visit
        // The visit is replaced only when the text or the source would change.
        if (e.text == visit.estimatedRuntime && e.source == visit.runtimeSource) return visit
        return visit.copy(estimatedRuntime = e.text, runtimeSource = e.source)
    }

    /** A runtime with no source that is not simply the previous report's was typed. */
    private fun typed(v: Visit, previousEstimate: String?): Boolean =
        v.estimatedRuntime.isNotBlank() && v.runtimeSource.isBlank() &&
            v.estimatedRuntime.trim() != previousEstimate?.trim()

    /** Where the runtime on the visit comes from, in a line for the edit screen. */
    fun sourceLine(
        v: Visit,
        onFile: String?,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        history: List<Visit> = emptyList(),
    ): String {
        val rt = v.estimatedRuntime.trim()
        if (rt.isEmpty()) {
            val e = RuntimeEstimator.fromVisit(v, profile, history)
            return when {
                e != null -> "Can be estimated: ${e.text} from ${from(e)}"
                onFile != null -> "Last report: ${onFile.trim()}"
                else -> ""
            }
        }
        if (v.runtimeSource.isBlank()) {
            // Uses the same trimmed comparison as [typed]: matching the last report means carried,
            // otherwise typed.
            return if (onFile != null && rt == onFile.trim()) "Carried from the last report" else "Typed"
        }
        // The estimate's basis is shown only when today's estimate comes from the stored source.
        // Otherwise the wording is generic.
        val e = RuntimeEstimator.fromVisit(v, profile, history)?.takeIf { it.source == v.runtimeSource }
        return when (v.runtimeSource) {
            "display" -> "Read off the UPS display"
            "test" -> "From " + (e?.basis ?: "a runtime test")
            "model" -> "Estimated from " + (e?.basis?.let { "the battery model: $it" } ?: "the battery model and the load")
            else -> "From ${v.runtimeSource}"
        }
    }

    /** What is missing for an estimate, as a phrase ("Needs the output load and the number of batteries"). */
    fun needs(
        v: Visit,
        profile: AssessmentProfile = AssessmentProfile.DEFAULT,
        history: List<Visit> = emptyList(),
    ): String {
        val inp = RuntimeEstimator.inputs(v, profile)
        val missing = listOfNotNull(
            "the output load (kW or %)".takeIf { inp.loadKw == null || inp.loadKw <= 0 },
            "a battery model with a known rating".takeIf { inp.rating == null },
            "the number of batteries".takeIf { inp.blocks <= 0 },
        )
        // Every input can be present and still yield no estimate.
        if (missing.isEmpty()) {
            return if (RuntimeEstimator.fromVisit(v, profile, history) == null)
                "The load is beyond what the battery's discharge curve covers"
            else ""
        }
        // Three items read "a, b and c".
        return "Needs " + when (missing.size) {
            1 -> missing[0]
            else -> missing.dropLast(1).joinToString(", ") + " and " + missing.last()
        }
    }

    private fun from(e: RuntimeEstimator.Estimate) = when (e.source) {
        "display" -> "the UPS display"
        else -> e.basis.ifBlank { e.source }
    }
}

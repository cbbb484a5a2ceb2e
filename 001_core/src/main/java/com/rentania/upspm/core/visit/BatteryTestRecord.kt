package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * One runtime / battery test for a site.
 *
 * All attributes optional. A record counts as present only when a
 * [method] has been picked.
 */
@Serializable
data class BatteryTestRecord(
    val method: String = "",
    val durationMinutes: Double? = null,
    val loadPercent: Double? = null,
    val startVolts: Double? = null,
    val endVolts: Double? = null,
    val result: String = "",
    val notes: String = "",
    val performedAt: String = "",   // free-text date+time
    /** true ⇒ the tech explicitly CHOSE the method. false ⇒ the record was
     *  only filled in without a deliberate pick. */
    val chosenByHand: Boolean = false,
) {
    /**
     * Only the method decides presence; a record with readings but a blank method counts as absent
     * and keptByHand saves it unchanged.
     */
    val isPresent: Boolean get() = method.isNotBlank()
    /**
     * Example: before has method "A", sent has method "B" with chosenByHand false, so before is
     * kept; with no before, an empty record is saved.
     */
    companion object {
        /** The tech picks [method] (or none) — deliberate either way, so
         *  chosenByHand = true; a blank method clears the section. */
        fun picked(t: BatteryTestRecord, method: String) =
            if (method.isBlank()) {
                // Nothing run ⇒ clear the section, but STILL chosenByHand = true:
                // a deliberate "none done this visit" choice is a confirmed non-run.
                BatteryTestRecord(chosenByHand = true)
            } else {
                // Keeps the other measured fields of t and only replaces the method, so choosing a
                // method after entering readings does not lose them.
                t.copy(method = method, chosenByHand = true)
            }

        /** Which [BatteryTestRecord] to save: [sent], unless it carries a
         *  method that was not chosen by hand and differs from the persisted
         *  [before] — then [before] (or an empty record) is kept. A deliberate
         *  hand-pick counts. */
        fun keptByHand(before: BatteryTestRecord?, sent: BatteryTestRecord): BatteryTestRecord =
            if (!sent.isPresent || sent.chosenByHand || sent == before) sent
            else before ?: BatteryTestRecord()
    }
}

package com.rentania.upspm.core.battery

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The site-tunable limits batteries are judged by, read from `profile.json` in the data
 * folder. Every field has a default, so a file naming only the factors it changes still
 * decodes, and a missing file means [DEFAULT].
 *
 * A jar at [warningFactor] x its reference is drifting, at [replaceFactor] x it is due
 * for replacement (see [ImpedanceThresholds]). [serviceLifeYears] is the rated life of a
 * lead-acid set at [ratedTemperatureC]; every [halvingDegreesC] above that halves it.
 */
@Serializable
data class AssessmentProfile(
    val warningFactor: Double = 1.25,
    val replaceFactor: Double = 1.5,
    val serviceLifeYears: Double = 5.0,
    /** Rated life of a lithium-ion set, which has no impedance line to trend. */
    val lithiumServiceLifeYears: Double = 10.0,
    /** Room temperature the rated life holds at. */
    val ratedTemperatureC: Double = 25.0,
    /** Degrees above [ratedTemperatureC] that halve the service life. */
    val halvingDegreesC: Double = 8.3,
    /** Per-UPS-model battery profiles for the run time (first match wins). */
    val models: List<BatteryModelProfile> = emptyList(),
    val runtime: RuntimeSettings = RuntimeSettings(),
) {
    /** The warning and replace limits for a jar with this reference. */
    fun thresholds(reference: Double): ImpedanceThresholds =
        ImpedanceThresholds(reference, warningFactor, replaceFactor)

    /**
     * The model profile whose [BatteryModelProfile.match] is found in [model], ignoring case
     * and spacing; a blank match never applies.
     */
    fun modelFor(model: String): BatteryModelProfile? {
        val name = squash(model)
        if (name.isEmpty()) return null
        return models.firstOrNull { squash(it.match).let { m -> m.isNotEmpty() && name.contains(m) } }
    }

    companion object {
        val DEFAULT = AssessmentProfile()

        private val json = Json { ignoreUnknownKeys = true }

        /** Decodes a `profile.json`; unknown keys are ignored. */
        fun parse(text: String): AssessmentProfile = json.decodeFromString(serializer(), text)

        private fun squash(s: String) = s.lowercase().filter { it.isLetterOrDigit() }
    }
}

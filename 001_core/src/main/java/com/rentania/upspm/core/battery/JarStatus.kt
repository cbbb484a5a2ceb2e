package com.rentania.upspm.core.battery

/** Per-jar health, from impedance classification. */
enum class JarStatus {
    /**
     * Below the warning threshold, or any impedance when no reference exists.
     */
    OK,
    /** Impedance at or above the warning threshold; watch it. */
    WARNING,
    /** Impedance at or above the replace threshold; replace the jar. */
    REPLACE,
}

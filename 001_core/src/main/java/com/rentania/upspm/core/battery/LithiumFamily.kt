package com.rentania.upspm.core.battery

/** Lithium battery family, with a display label. */
enum class LithiumFamily(val label: String) {
    SAMSUNG_SDI("Samsung SDI"),
    TOSHIBA_SCIB("Toshiba SCiB"),
    /**
     * Catch-all for lithium chemistries not listed above; its label reads in lower case.
     */
    OTHER("other lithium-ion"),
}

package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

object WebEdit {

    /**
     * Property names serve as kotlinx.serialization keys by default, so renaming one changes the
     * serialized form; PduGroup also needs a serializer for groups to compile.
     */
    @Serializable data class PduForm(
        val id: String,
        val title: String, val name: String, val serial: String, val location: String, val notes: String,
        val table: String, val attention: Boolean,
        val carried: Int, val load: String, val imbalance: String, val readings: Int,
        val groups: List<PduGroup>,
    )

}

package com.rentania.upspm.core.home

import kotlinx.serialization.Serializable

object WebEdit {

    /**
     * Property names are the serialized keys, so renaming one changes the format.
     */
    @Serializable
    data class ReviewCell(val key: String, val label: String, val last: String)

    @Serializable
    data class ReviewExtra(val id: String, val label: String)

    @Serializable
    data class ReviewGroup(val name: String, val reviewed: Int, val total: Int)
}

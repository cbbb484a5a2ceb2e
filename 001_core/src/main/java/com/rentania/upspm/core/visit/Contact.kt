package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** A contact person: name, phone, cell and email, each empty when unknown. */
@Serializable
data class Contact(
    val name: String = "",
    val phone: String = "",
    val cell: String = "",
    val email: String = "",
)

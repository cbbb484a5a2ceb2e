package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/** The site record for one visit: customer name and address fields, plus the site's
 *  contacts and access notes. Every field defaults to empty. */
@Serializable
data class Site(
    val customerName: String = "",
    val address: String = "",
    val address2: String = "",
    val city: String = "",
    val state: String = "",
    val zip: String = "",
    val contacts: List<Contact> = emptyList(),
    val accessNotes: String = "",
)

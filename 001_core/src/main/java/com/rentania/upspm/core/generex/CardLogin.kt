/*
 * Pairs a user name with a password for a login.
 */
package com.rentania.upspm.core.generex

data class CardLogin(
    val user: String,
    val password: String
)

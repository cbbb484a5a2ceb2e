package com.rentania.upspm.core.visit

import kotlinx.serialization.Serializable

/**
 * Trace de l'envoi au bureau d'un compte-rendu et de sa checklist.
 */
@Serializable
data class OfficeSent(
    val reportPath: String = "",
    val checklistPath: String = "",
    val folder: String = "",
    val checkedAt: String = "",
)

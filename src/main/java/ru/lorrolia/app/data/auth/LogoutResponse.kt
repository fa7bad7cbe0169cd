/*
 * Serializable reply where both fields default to null when missing.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(
    val ok: Boolean? = null,
    val error: String? = null,
)

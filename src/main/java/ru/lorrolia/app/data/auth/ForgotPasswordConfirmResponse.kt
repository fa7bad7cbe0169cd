package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null; the caller accepts an empty body or ok / success = true.
 */
@Serializable
data class ForgotPasswordConfirmResponse(
    val ok: Boolean? = null,
    val success: Boolean? = null,
    val error: String? = null,
    val message: String? = null,
)

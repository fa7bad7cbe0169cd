/*
 * Decodes the reply to starting a password reset; every field defaults to null, so absent JSON
 * keys still decode.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordStartResponse(
    val ok: Boolean? = null,
    val success: Boolean? = null,
    val challenge: String? = null,
    val emailHint: String? = null,
    val maskedEmail: String? = null,
    val error: String? = null,
    val message: String? = null,
    val code: String? = null,
)

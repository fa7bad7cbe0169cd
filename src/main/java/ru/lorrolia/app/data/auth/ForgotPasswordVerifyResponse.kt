/*
 * Serializable reply whose every field defaults to null, so keys absent from the JSON decode as
 * null.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordVerifyResponse(
    val ok: Boolean? = null,
    val success: Boolean? = null,
    val resetToken: String? = null,
    val error: String? = null,
    val message: String? = null,
    val code: String? = null,
)

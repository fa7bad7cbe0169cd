package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

/**
 * next is "verify_email_code" when the server has sent the code.
 */
@Serializable
data class RegisterLevel2StartResponse(
    val ok: Boolean? = null,
    val next: String? = null,
    val message: String? = null,
)

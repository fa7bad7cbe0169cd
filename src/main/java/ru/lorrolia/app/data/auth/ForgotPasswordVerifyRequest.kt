/*
 * Sends a challenge with its code; both fields are required, non-null strings.
 */
package ru.lorrolia.app.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordVerifyRequest(
    val challenge: String,
    val code: String
)

/*
 * Login steps: credential entry, then an OTP step with an optional email hint.
 */
package ru.lorrolia.app.feature.auth

sealed interface AuthStage {
    data object Credentials : AuthStage

    data class OtpRequired(val emailHint: String?) : AuthStage
}

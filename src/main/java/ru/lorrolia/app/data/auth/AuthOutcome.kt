/*
 * Auth result: an authenticated user, or an OTP challenge with an optional email hint.
 */
package ru.lorrolia.app.data.auth

sealed interface AuthOutcome {
    data class Authenticated(val user: AuthUser) : AuthOutcome
    data class OtpRequired(val challenge: String, val emailHint: String?) : AuthOutcome
}

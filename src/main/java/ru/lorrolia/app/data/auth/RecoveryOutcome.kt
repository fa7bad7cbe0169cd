/*
 * Closed set of three recovery results, so a when expression covers all without else.
 */
package ru.lorrolia.app.data.auth

sealed interface RecoveryOutcome {
    /**
     * emailHint may be null.
     */
    data class CodeSent(
        val challenge: String,
        val emailHint: String?,
    ) : RecoveryOutcome

    data class CodeVerified(
        val resetToken: String,
    ) : RecoveryOutcome

    data object PasswordChanged : RecoveryOutcome
}

package ru.lorrolia.app.data.auth

/**
 * Registration either needs an e-mail code first (level 2) or hands back a session that the
 * caller commits through AuthRepository.commitRegistrationSession.
 */
sealed interface RegistrationOutcome {
    data class EmailVerificationRequired(
        val email: String,
        val message: String?,
    ) : RegistrationOutcome

    data class SessionReady(
        val token: String,
        val user: AuthUser,
    ) : RegistrationOutcome
}

/*
 * Session states the UI can show: startup in progress, signed out, signed in with a user, or a
 * startup error with an optional auth message.
 */
package ru.lorrolia.app.app

import ru.lorrolia.app.data.auth.AuthUser

// ── Session state ───────────────────────────────────────────────────────────
sealed interface SessionUiState {
    data object Bootstrapping : SessionUiState
    data object Unauthenticated : SessionUiState
    data class Authenticated(val user: AuthUser) : SessionUiState
    data class BootstrapError(val message: String, val authMessage: String? = null) : SessionUiState
}

/*
 * Closed set of four startup results: only Authenticated carries a user, while Restricted and
 * NetworkUnavailable carry a message.
 */
package ru.lorrolia.app.data.auth

sealed interface BootstrapOutcome {
    data class Authenticated(val user: AuthUser) : BootstrapOutcome
    data class Restricted(val message: String) : BootstrapOutcome
    data object Unauthenticated : BootstrapOutcome
    data class NetworkUnavailable(val message: String) : BootstrapOutcome
}

/*
 * Classifies auth failures by kind, each carrying a message meant for display.
 */
package ru.lorrolia.app.data.auth

sealed interface AuthFailure {
    val userMessage: String

    data class Message(override val userMessage: String) : AuthFailure

    data class Network(
        override val userMessage: String,
    ) : AuthFailure

    data class Restricted(
        override val userMessage: String,
    ) : AuthFailure

    /**
     * Only this variant carries a cooldown, and it may be null.
     */
    data class RateLimited(
        override val userMessage: String,
        val cooldownSec: Int?,
    ) : AuthFailure
}

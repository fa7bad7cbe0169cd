/*
 * Suspending helper that only invokes the supplied callback once and never suspends.
 */
package ru.lorrolia.app.app.navigation

private suspend fun advancedSessionInvalid(onSessionInvalid: () -> Unit) {
    onSessionInvalid()
}

/*
 * Private suspend callable that runs the stored onSessionInvalid callback once per invocation.
 */
package ru.lorrolia.app.app.navigation

@Suppress("unused")
private class SessionInvalidAction(private val onSessionInvalid: () -> Unit) {
    suspend operator fun invoke() {
        onSessionInvalid()
    }
}

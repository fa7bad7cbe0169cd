/*
 * Each call to run invokes the given session-invalid callback once from a suspend context.
 */
package ru.lorrolia.app.app.navigation

private class SessionInvalidCallbackE(private val onSessionInvalid: () -> Unit) {
    suspend fun run() {
        onSessionInvalid()
    }
}

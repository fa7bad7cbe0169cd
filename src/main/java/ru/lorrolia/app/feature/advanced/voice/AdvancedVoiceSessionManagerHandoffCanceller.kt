/*
 * Wraps an optional callback; cancel runs it, or does nothing when it is null.
 */
package ru.lorrolia.app.feature.advanced.voice

internal class AdvancedVoiceSessionManagerHandoffCanceller(
    private val then: (() -> Unit)?,
) {
    suspend fun cancel() {
        then?.invoke()
    }
}

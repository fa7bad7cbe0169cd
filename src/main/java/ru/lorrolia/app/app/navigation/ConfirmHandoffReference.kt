/*
 * Wraps one AdvancedVoiceTopicViewModel as a no-argument function, so callers can hand it around
 * as a plain callback.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

// Cached bound method reference to AdvancedVoiceTopicViewModel.confirmHandoff(): Unit
internal class ConfirmHandoffReference(
    private val receiver: AdvancedVoiceTopicViewModel,
) : Function0<Unit> {
    override fun invoke() {
        return receiver.confirmHandoff()
    }
}

/*
 * Exposes one AdvancedVoiceTopicViewModel as a no-argument callback, and the wrapper keeps no
 * state of its own between calls.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

// Cached bound method reference to AdvancedVoiceTopicViewModel.toggleDeafen(): Unit
internal class ToggleDeafenReference(
    private val receiver: AdvancedVoiceTopicViewModel,
) : Function0<Unit> {
    override fun invoke() {
        return receiver.toggleDeafen()
    }
}

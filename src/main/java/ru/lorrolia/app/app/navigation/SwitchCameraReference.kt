/*
 * Exposes one AdvancedVoiceTopicViewModel as a no-argument callback, and each invoke calls
 * switchCamera once while this wrapper keeps no state.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

// Cached bound method reference to AdvancedVoiceTopicViewModel.switchCamera(): Unit
internal class SwitchCameraReference(
    private val receiver: AdvancedVoiceTopicViewModel,
) : Function0<Unit> {
    override fun invoke() {
        return receiver.switchCamera()
    }
}

/*
 * Exposes one AdvancedVoiceTopicViewModel as a no-argument callback, and each invoke calls
 * dismissCameraUserMessage exactly once.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

// Cached bound method reference to AdvancedVoiceTopicViewModel.dismissCameraUserMessage(): Unit
internal class DismissCameraUserMessageReference(
    private val receiver: AdvancedVoiceTopicViewModel,
) : Function0<Unit> {
    override fun invoke() {
        return receiver.dismissCameraUserMessage()
    }
}

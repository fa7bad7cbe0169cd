package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

/**
 * The block body keeps invoke returning Unit, as the () -> Unit type requires.
 */
internal class VoiceToggleWebcam(private val viewModel: AdvancedVoiceTopicViewModel) : () -> Unit {
    // The Boolean result of toggleWebcam is dropped.
    override fun invoke() {
        viewModel.toggleWebcam()
    }
}

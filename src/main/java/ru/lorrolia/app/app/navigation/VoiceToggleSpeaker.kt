/*
 * No-argument function value that calls toggleSpeaker on the wrapped voice view model each time.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceToggleSpeaker(private val viewModel: AdvancedVoiceTopicViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleSpeaker()
}

/*
 * One-String function value that passes each message to showNotice on the voice view model.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceShowNotice(private val viewModel: AdvancedVoiceTopicViewModel) : (String) -> Unit {
    override fun invoke(message: String) = viewModel.showNotice(message)
}

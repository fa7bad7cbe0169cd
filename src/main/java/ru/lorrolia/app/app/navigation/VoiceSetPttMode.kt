/*
 * Boolean function value that passes the enabled flag to setPttMode on the wrapped voice view
 * model.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceSetPttMode(private val viewModel: AdvancedVoiceTopicViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setPttMode(enabled)
}

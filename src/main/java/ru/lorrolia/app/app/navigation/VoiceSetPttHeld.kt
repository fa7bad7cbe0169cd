/*
 * Boolean function value that passes the held flag to the voice view model's setPttHeld on every
 * call.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceSetPttHeld(private val viewModel: AdvancedVoiceTopicViewModel) : (Boolean) -> Unit {
    override fun invoke(held: Boolean) = viewModel.setPttHeld(held)
}

/*
 * No-argument function value that calls toggleMute on the wrapped AdvancedVoiceTopicViewModel on
 * every invocation.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceToggleMute(private val viewModel: AdvancedVoiceTopicViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleMute()
}

/*
 * No-argument function value that forwards each call to the voice view model's dismissNotice.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceDismissNotice(private val viewModel: AdvancedVoiceTopicViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissNotice()
}

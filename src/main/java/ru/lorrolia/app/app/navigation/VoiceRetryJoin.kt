/*
 * No-argument function value that calls retryJoin on the wrapped AdvancedVoiceTopicViewModel each
 * time.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceRetryJoin(private val viewModel: AdvancedVoiceTopicViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryJoin()
}

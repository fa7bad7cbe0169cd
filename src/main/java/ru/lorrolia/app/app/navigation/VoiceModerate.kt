/*
 * Two-string function that forwards to moderate in swapped order, so invoke("a", "k") calls
 * moderate("k", "a").
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceModerate(private val viewModel: AdvancedVoiceTopicViewModel) : (String, String) -> Unit {
    override fun invoke(action: String, targetPublicKey: String) =
        viewModel.moderate(targetPublicKey, action)
}

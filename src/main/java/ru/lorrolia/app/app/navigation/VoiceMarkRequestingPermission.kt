/*
 * No-argument function value that calls markRequestingPermission on the held
 * AdvancedVoiceTopicViewModel on every invocation.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.advanced.voice.AdvancedVoiceTopicViewModel

internal class VoiceMarkRequestingPermission(private val viewModel: AdvancedVoiceTopicViewModel) : () -> Unit {
    override fun invoke() = viewModel.markRequestingPermission()
}

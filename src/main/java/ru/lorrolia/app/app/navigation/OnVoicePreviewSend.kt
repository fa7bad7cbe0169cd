/*
 * Forwards every no-argument call to onVoicePreviewSend on the held DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class OnVoicePreviewSend(
    private val viewModel: DmChatViewModel
) : () -> Unit {
    override fun invoke() = viewModel.onVoicePreviewSend()
}

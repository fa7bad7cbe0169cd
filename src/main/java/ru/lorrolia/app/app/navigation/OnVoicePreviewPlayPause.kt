/*
 * Forwards every no-argument call to onVoicePreviewPlayPause on the held DmChatViewModel, adding
 * nothing.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class OnVoicePreviewPlayPause(
    private val viewModel: DmChatViewModel
) : () -> Unit {
    override fun invoke() = viewModel.onVoicePreviewPlayPause()
}

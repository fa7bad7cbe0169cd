/*
 * Forwards every no-argument call to onVoicePreviewDelete on the held DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class OnVoicePreviewDelete(
    private val viewModel: DmChatViewModel
) : () -> Unit {
    override fun invoke() = viewModel.onVoicePreviewDelete()
}

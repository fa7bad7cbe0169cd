/*
 * Forwards every no-argument call to onVoiceLockedStop on the held DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class OnVoiceLockedStop(
    private val viewModel: DmChatViewModel
) : () -> Unit {
    override fun invoke() = viewModel.onVoiceLockedStop()
}

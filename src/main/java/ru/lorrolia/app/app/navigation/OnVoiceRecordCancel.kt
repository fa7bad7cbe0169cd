/*
 * Forwards every no-argument call to onVoiceRecordCancel on the held DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class OnVoiceRecordCancel(
    private val viewModel: DmChatViewModel
) : () -> Unit {
    override fun invoke() = viewModel.onVoiceRecordCancel()
}

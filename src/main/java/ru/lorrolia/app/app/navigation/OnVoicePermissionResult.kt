/*
 * Passes the Boolean granted result, as received, to onVoicePermissionResult on the held
 * DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class OnVoicePermissionResult(
    private val viewModel: DmChatViewModel
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) = viewModel.onVoicePermissionResult(granted)
}

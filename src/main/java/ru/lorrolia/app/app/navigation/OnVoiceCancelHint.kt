/*
 * Forwards the Boolean show flag unchanged to onVoiceCancelHint on the held DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class OnVoiceCancelHint(
    private val viewModel: DmChatViewModel
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) = viewModel.onVoiceCancelHint(show)
}

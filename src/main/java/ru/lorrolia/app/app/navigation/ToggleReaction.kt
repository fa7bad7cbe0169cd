/*
 * Forwards a message and a reaction string, in that order, to toggleReaction on the held
 * DmChatViewModel, adding no checks.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel
import ru.lorrolia.app.feature.dm.DmMessageUiModel

internal class ToggleReaction(
    private val viewModel: DmChatViewModel
) : (DmMessageUiModel, String) -> Unit {
    override fun invoke(message: DmMessageUiModel, reaction: String) = viewModel.toggleReaction(message, reaction)
}

/*
 * Implements (DmMessageUiModel) -> Unit, forwarding the chosen message unchanged to setReplyTo on
 * the wrapped DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel
import ru.lorrolia.app.feature.dm.DmMessageUiModel

internal class SetReplyTo(private val viewModel: DmChatViewModel) : (DmMessageUiModel) -> Unit {
    override fun invoke(message: DmMessageUiModel) = viewModel.setReplyTo(message)
}

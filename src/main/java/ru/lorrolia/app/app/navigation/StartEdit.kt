/*
 * Adapts DmChatViewModel.startEdit to a function taking one DmMessageUiModel, passing that message
 * through unchanged.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel
import ru.lorrolia.app.feature.dm.DmMessageUiModel

internal class StartEdit(
    private val viewModel: DmChatViewModel
) : (DmMessageUiModel) -> Unit {
    override fun invoke(message: DmMessageUiModel) = viewModel.startEdit(message)
}

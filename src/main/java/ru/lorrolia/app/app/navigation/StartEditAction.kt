/*
 * Adapts the view model into a per-message callback that hands the given message to onStartEdit
 * without changing it.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class StartEditAction(
    private val viewModel: GroupChatViewModel,
) : (GroupChatMessageUiModel) -> Unit {
    override fun invoke(message: GroupChatMessageUiModel) {
        viewModel.onStartEdit(message)
    }
}

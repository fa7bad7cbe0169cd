/*
 * Turns the view model's canEdit check into a message predicate that returns the view model's
 * answer unchanged.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class CanEditAction(
    private val viewModel: GroupChatViewModel,
) : (GroupChatMessageUiModel) -> Boolean {
    override fun invoke(message: GroupChatMessageUiModel): Boolean = viewModel.canEdit(message)
}

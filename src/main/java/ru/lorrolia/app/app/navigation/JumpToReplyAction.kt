/*
 * Adapts the view model into a per-message callback that passes the given message to onJumpToReply
 * without changing it.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatMessageUiModel
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class JumpToReplyAction(
    private val viewModel: GroupChatViewModel,
) : (GroupChatMessageUiModel) -> Unit {
    override fun invoke(message: GroupChatMessageUiModel) {
        viewModel.onJumpToReply(message)
    }
}

/*
 * No-argument callback that forwards each call to the view model's onClearReply.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class ClearReplyAction(
    private val viewModel: GroupChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onClearReply()
    }
}

/*
 * No-argument callback that forwards each invocation to the view model's onSendMessage.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class SendMessageAction(
    private val viewModel: GroupChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onSendMessage()
    }
}

/*
 * No-argument callback that forwards each invocation to the view model's onDismissAttachmentMenu
 * handler.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class DismissAttachmentMenuAction(
    private val viewModel: GroupChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onDismissAttachmentMenu()
    }
}

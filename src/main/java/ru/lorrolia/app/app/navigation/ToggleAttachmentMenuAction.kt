/*
 * No-argument callback that forwards each invocation to the view model's onToggleAttachmentMenu
 * handler.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class ToggleAttachmentMenuAction(
    private val viewModel: GroupChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onToggleAttachmentMenu()
    }
}

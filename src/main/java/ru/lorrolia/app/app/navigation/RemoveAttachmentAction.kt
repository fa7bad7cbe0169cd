/*
 * Callback that takes an attachment id string and passes it unchanged to the view model's
 * onRemoveAttachment.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class RemoveAttachmentAction(
    private val viewModel: GroupChatViewModel,
) : (String) -> Unit {
    override fun invoke(attachmentId: String) {
        viewModel.onRemoveAttachment(attachmentId)
    }
}

/*
 * Wraps a GroupChatViewModel as a one-argument function that forwards the chosen attachment kind
 * straight to onAttachmentKindSelected.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupAttachmentKind
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class AttachmentKindSelectedAction(
    private val viewModel: GroupChatViewModel,
) : (GroupAttachmentKind) -> Unit {
    override fun invoke(kind: GroupAttachmentKind) {
        viewModel.onAttachmentKindSelected(kind)
    }
}

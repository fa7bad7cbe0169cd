/*
 * Adapts a GroupChatViewModel into a two-argument callback that hands the attachment kind and the
 * picked URIs to onAttachmentUrisPicked unchanged.
 */
package ru.lorrolia.app.app.navigation

import android.net.Uri
import ru.lorrolia.app.feature.groupchat.GroupAttachmentKind
import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class AttachmentUrisPickedAction(
    private val viewModel: GroupChatViewModel,
) : (GroupAttachmentKind, List<Uri>) -> Unit {
    override fun invoke(kind: GroupAttachmentKind, uris: List<Uri>) {
        viewModel.onAttachmentUrisPicked(kind, uris)
    }
}

package ru.lorrolia.app.app.navigation

import android.net.Uri
import ru.lorrolia.app.feature.dm.DmAttachmentKind
import ru.lorrolia.app.feature.dm.DmChatViewModel

/**
 * Callable references to [DmChatViewModel] members, passed as callbacks to the DM chat screen.
 */
internal class OnAttachmentUrisPicked(
    private val viewModel: DmChatViewModel
) : (DmAttachmentKind, List<Uri>) -> Unit {
    /**
     * Forwards kind and URIs unchanged. An empty list is not filtered out and still reaches the
     * view model.
     */
    override fun invoke(kind: DmAttachmentKind, uris: List<Uri>) = viewModel.onAttachmentUrisPicked(kind, uris)
}

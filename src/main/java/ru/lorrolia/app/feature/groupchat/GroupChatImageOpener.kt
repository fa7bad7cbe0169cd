/*
 * Opens the image viewer for a plaintext-stored image, building the viewer state from the message
 * id and storage key.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.feature.dm.DmImageViewerSource
import ru.lorrolia.app.feature.dm.DmImageViewerState

private class GroupChatImageOpener(
    private val onOpenImage: (DmImageViewerState) -> Unit,
) : (String, String) -> Unit {

    override fun invoke(messageId: String, storageKey: String) {
        // The viewer key is the storage key prefixed with "pt:", so the key abc gives pt:abc.
        onOpenImage(
            DmImageViewerState(
                messageId,
                "pt:$storageKey",
                DmImageViewerSource.Plaintext(storageKey),
            ),
        )
    }
}

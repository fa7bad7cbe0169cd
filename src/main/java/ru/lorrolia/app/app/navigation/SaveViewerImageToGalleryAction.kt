/*
 * No-argument callback that triggers the view model's saveViewerImageToGallery each time it is
 * invoked.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class SaveViewerImageToGalleryAction(
    private val viewModel: GroupChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveViewerImageToGallery()
    }
}

/*
 * No-argument callback that closes the image viewer by calling the view model's closeImageViewer.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class CloseImageViewerAction(
    private val viewModel: GroupChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeImageViewer()
    }
}

/*
 * No-argument callback that delegates to shareViewerImage on the held view model.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class ShareViewerImage(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.shareViewerImage()
}

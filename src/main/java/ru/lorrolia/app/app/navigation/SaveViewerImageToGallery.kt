/*
 * No-argument callback that delegates to saveViewerImageToGallery on the held view model.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class SaveViewerImageToGallery(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveViewerImageToGallery()
}

/*
 * Implements (DmImageViewerState) -> Unit by handing the given state unchanged to openImageViewer
 * on the wrapped view model.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel
import ru.lorrolia.app.feature.dm.DmImageViewerState

internal class OpenImageViewer(private val viewModel: DmChatViewModel) : (DmImageViewerState) -> Unit {
    override fun invoke(state: DmImageViewerState) = viewModel.openImageViewer(state)
}

/*
 * A no-argument function object that forwards every call to the view model's closeImageViewer.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class CloseImageViewer(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeImageViewer()
}

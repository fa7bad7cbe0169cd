/*
 * Function object that forwards each call to dismissAttachmentMenu on its view model.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class DismissAttachmentMenu(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissAttachmentMenu()
}

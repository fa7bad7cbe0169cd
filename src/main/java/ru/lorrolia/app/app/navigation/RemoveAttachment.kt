/*
 * Forwards an attachment id string, unchecked and unchanged, to removeAttachment on the held
 * DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class RemoveAttachment(
    private val viewModel: DmChatViewModel
) : (String) -> Unit {
    override fun invoke(attachmentId: String) = viewModel.removeAttachment(attachmentId)
}

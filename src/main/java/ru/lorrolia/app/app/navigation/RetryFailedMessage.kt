/*
 * Forwards a message id string, unchecked and unchanged, to retryFailedMessage on the held
 * DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class RetryFailedMessage(
    private val viewModel: DmChatViewModel
) : (String) -> Unit {
    override fun invoke(messageId: String) = viewModel.retryFailedMessage(messageId)
}

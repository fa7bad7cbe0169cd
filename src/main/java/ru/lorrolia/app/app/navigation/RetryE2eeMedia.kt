/*
 * Takes a message id string and passes it unchanged to retryE2eeMedia on the view model.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class RetryE2eeMedia(private val viewModel: DmChatViewModel) : (String) -> Unit {
    override fun invoke(messageId: String) = viewModel.retryE2eeMedia(messageId)
}

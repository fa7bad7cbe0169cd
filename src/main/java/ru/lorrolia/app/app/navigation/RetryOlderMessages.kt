/*
 * Forwards each invocation to retryOlder on the wrapped DmChatViewModel, as a no-argument
 * callback.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class RetryOlderMessages(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryOlder()
}

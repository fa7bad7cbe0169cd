/*
 * Wraps DmChatViewModel as a no-argument callback that calls clearReply on each invocation.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class ClearReply(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearReply()
}

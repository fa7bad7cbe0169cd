/*
 * Forwards each invocation to sendMessage on the wrapped DmChatViewModel, taking no arguments.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class SendMessage(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.sendMessage()
}

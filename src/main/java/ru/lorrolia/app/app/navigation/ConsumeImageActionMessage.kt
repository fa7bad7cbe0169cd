/*
 * No-argument callback bound to one DmChatViewModel, delegating each call to
 * consumeImageActionMessage.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class ConsumeImageActionMessage(private val viewModel: DmChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.consumeImageActionMessage()
}

/*
 * Forwards every no-argument call to consumeSendSnack on the held DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class ConsumeSendSnack(
    private val viewModel: DmChatViewModel
) : () -> Unit {
    override fun invoke() = viewModel.consumeSendSnack()
}

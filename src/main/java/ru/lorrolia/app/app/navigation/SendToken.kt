/*
 * Passes each token string unchanged to sendToken on the held DmChatViewModel.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class SendToken(private val viewModel: DmChatViewModel) : (String) -> Unit {
    override fun invoke(token: String) = viewModel.sendToken(token)
}

/*
 * Callback that passes the given token string unchanged to the view model's onSendToken.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class SendTokenAction(
    private val viewModel: GroupChatViewModel,
) : (String) -> Unit {
    override fun invoke(token: String) {
        viewModel.onSendToken(token)
    }
}

/*
 * No-argument callback that forwards each invocation to the view model's onConsumeSnack.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class ConsumeSnackAction(
    private val viewModel: GroupChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onConsumeSnack()
    }
}

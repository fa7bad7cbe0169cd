/*
 * No-argument callback that calls onConsumeInitialScroll on the view model each time it is
 * invoked.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class ConsumeInitialScrollAction(
    private val viewModel: GroupChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onConsumeInitialScroll()
    }
}

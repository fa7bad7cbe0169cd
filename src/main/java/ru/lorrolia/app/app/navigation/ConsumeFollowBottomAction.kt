/*
 * No-argument callback that calls onConsumeFollowBottom on the view model each time it is invoked.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class ConsumeFollowBottomAction(
    private val viewModel: GroupChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onConsumeFollowBottom()
    }
}

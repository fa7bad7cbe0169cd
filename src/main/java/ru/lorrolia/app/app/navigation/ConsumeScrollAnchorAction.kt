/*
 * No-argument callback that calls onConsumeScrollAnchor on the view model each time it is invoked.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class ConsumeScrollAnchorAction(
    private val viewModel: GroupChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onConsumeScrollAnchor()
    }
}

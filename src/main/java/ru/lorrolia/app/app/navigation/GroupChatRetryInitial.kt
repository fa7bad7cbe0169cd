/*
 * Adapts a GroupChatViewModel to a no-argument function that forwards to onRetryInitial.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class GroupChatRetryInitial(private val viewModel: GroupChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.onRetryInitial()
}

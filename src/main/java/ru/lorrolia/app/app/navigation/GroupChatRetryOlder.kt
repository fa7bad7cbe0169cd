/*
 * Exposes a GroupChatViewModel's onRetryOlder as a plain no-argument function value.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class GroupChatRetryOlder(private val viewModel: GroupChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.onRetryOlder()
}

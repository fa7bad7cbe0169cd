/*
 * Wraps a GroupChatViewModel as a no-argument function that calls its onJoin.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class GroupChatJoin(private val viewModel: GroupChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.onJoin()
}

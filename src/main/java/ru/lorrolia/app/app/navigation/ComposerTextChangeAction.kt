/*
 * Forwards every composer text change, as a String, to the view model's onComposerTextChange
 * handler.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.groupchat.GroupChatViewModel

internal class ComposerTextChangeAction(private val viewModel: GroupChatViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.onComposerTextChange(text)
}

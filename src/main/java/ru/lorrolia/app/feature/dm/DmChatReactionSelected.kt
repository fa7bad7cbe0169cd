/*
 * Binds the row's message to onToggleReaction, so the bubble only has to pass the chosen emoji
 * string.
 */
package ru.lorrolia.app.feature.dm

internal class DmChatReactionSelected(
    private val onToggleReaction: (DmMessageUiModel, String) -> Unit,
    private val item: DmChatListItem,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        onToggleReaction((item as DmChatListItem.Message).message, emoji)
    }
}

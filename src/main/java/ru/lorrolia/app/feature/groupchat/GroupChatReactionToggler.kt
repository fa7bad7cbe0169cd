/*
 * Forwards an emoji toggle for one list item's message; the item must be a Message, or the cast
 * throws ClassCastException.
 */
package ru.lorrolia.app.feature.groupchat

private class GroupChatReactionToggler(
    private val onToggleReaction: (GroupChatMessageUiModel, String) -> Unit,
    private val item: GroupChatListItem,
) : (String) -> Unit {

    override fun invoke(emoji: String) {
        onToggleReaction((item as GroupChatListItem.Message).message, emoji)
    }
}

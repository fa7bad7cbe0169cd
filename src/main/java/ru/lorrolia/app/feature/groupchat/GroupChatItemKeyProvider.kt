/*
 * Builds each list key by passing an index and the item at that index to the supplied key
 * function.
 */
package ru.lorrolia.app.feature.groupchat

private class GroupChatItemKeyProvider(
    private val key: (Int, GroupChatListItem) -> Any,
    private val items: List<GroupChatListItem>,
) : (Int) -> Any {

    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}

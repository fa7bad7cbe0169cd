/*
 * Returns null as the content type for every row index of items.
 */
package ru.lorrolia.app.feature.groupchat

private class GroupChatItemContentType(
    private val items: List<GroupChatListItem>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

/*
 * Adapts a key function over index and row into a lookup by index.
 */
package ru.lorrolia.app.feature.dm

internal class DmChatItemKey(
    private val key: (Int, DmChatListItem) -> Any,
    private val items: List<DmChatListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

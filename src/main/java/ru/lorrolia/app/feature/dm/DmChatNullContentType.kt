/*
 * Reports no content type for any row, but still throws on an out-of-range index.
 */
package ru.lorrolia.app.feature.dm

internal class DmChatNullContentType(
    private val items: List<DmChatListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

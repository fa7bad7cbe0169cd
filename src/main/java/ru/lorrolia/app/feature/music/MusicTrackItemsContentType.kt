/*
 * Turns an item-based content-type function into an index lookup over items.
 */
package ru.lorrolia.app.feature.music

internal class MusicTrackItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

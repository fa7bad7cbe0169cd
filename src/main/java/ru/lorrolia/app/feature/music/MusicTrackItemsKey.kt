package ru.lorrolia.app.feature.music

/**
 * Turns an item-based key function into an index lookup over items.
 */
internal class MusicTrackItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

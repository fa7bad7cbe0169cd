/*
 * Maps a grid item index to the key of that item.
 */
package ru.lorrolia.app.feature.advanced

class TopicIconKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

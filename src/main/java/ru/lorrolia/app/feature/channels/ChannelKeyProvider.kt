/*
 * Adapts a per-item key lambda into an index-based lookup over the list.
 */
package ru.lorrolia.app.feature.channels

internal class ChannelKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

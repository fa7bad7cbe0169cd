/*
 * Adapts a per-item key function to lookups by index in a list.
 */
package ru.lorrolia.app.feature.channels

class ItemKeyByIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

/*
 * Adapts a per-item content-type function to lookups by index in a list.
 */
package ru.lorrolia.app.feature.channels

class ItemContentTypeByIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

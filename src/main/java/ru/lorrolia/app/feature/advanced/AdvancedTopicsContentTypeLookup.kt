/*
 * Adapts a per-item content-type function into an index lookup over the given items.
 */
package ru.lorrolia.app.feature.advanced

class AdvancedTopicsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

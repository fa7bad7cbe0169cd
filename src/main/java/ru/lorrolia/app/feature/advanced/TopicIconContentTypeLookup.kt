/*
 * Maps a grid item index to the content type of the item there.
 */
package ru.lorrolia.app.feature.advanced

class TopicIconContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts an item-based content-type function to list indexes by reading items[i].
 */
package ru.lorrolia.app.feature.people

internal class FriendItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

/*
 * Turns an item-based key function into an index-based one through items[i].
 */
package ru.lorrolia.app.feature.people

internal class FriendItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}

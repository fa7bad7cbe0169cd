/*
 * A singleton function that maps any list item to null, ignoring the item.
 */
package ru.lorrolia.app.feature.people

internal object FriendItemNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Key function that returns null for every item given.
 */
package ru.lorrolia.app.feature.channels

object ChannelNoItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

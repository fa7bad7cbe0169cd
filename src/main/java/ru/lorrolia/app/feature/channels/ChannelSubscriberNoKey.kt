/*
 * Item function that ignores its argument and always returns null.
 */
package ru.lorrolia.app.feature.channels

internal object ChannelSubscriberNoKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}

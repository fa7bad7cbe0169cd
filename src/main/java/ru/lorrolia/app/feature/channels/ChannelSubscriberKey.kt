/*
 * Turns a per-item key function into an index lookup; index must exist in items.
 */
package ru.lorrolia.app.feature.channels

internal class ChannelSubscriberKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

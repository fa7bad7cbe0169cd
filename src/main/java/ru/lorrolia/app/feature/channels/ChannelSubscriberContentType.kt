/*
 * Turns a per-item content-type function into one that takes the list index instead.
 */
package ru.lorrolia.app.feature.channels

internal class ChannelSubscriberContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

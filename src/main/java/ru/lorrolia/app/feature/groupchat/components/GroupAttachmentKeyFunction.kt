/*
 * Maps an index to the key the supplied function computes for that item.
 */
package ru.lorrolia.app.feature.groupchat.components

class GroupAttachmentKeyFunction(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}

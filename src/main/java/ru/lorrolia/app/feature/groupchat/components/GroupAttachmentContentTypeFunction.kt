/*
 * Maps an index to the content type the supplied function computes for that item.
 */
package ru.lorrolia.app.feature.groupchat.components

class GroupAttachmentContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

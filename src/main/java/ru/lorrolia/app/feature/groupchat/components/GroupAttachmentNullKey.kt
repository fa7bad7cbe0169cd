package ru.lorrolia.app.feature.groupchat.components

/** Returns null for every item. */
object GroupAttachmentNullKey : Function1<Any, Any?> {
    override fun invoke(
        groupAttachmentItem: Any,
    ): Any? = null
}

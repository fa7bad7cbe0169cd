/*
 * A zero-argument action that passes the held item's localId to onRemove when invoked, usable as a
 * click handler.
 */
package ru.lorrolia.app.feature.groupchat.components

import ru.lorrolia.app.feature.groupchat.GroupAttachmentUi

internal class GroupAttachmentRemoveAction(
    private val onRemove: (String) -> Unit,
    private val item: GroupAttachmentUi,
) : Function0<Unit> {
    override fun invoke() {
        onRemove(item.localId)
    }
}

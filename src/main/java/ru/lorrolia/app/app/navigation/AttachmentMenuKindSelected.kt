/*
 * Adapts DmChatViewModel to a (DmAttachmentKind) -> Unit function object, passing each selected
 * kind straight to onAttachmentMenuKindSelected.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmAttachmentKind
import ru.lorrolia.app.feature.dm.DmChatViewModel

internal class AttachmentMenuKindSelected(private val viewModel: DmChatViewModel) :
    (DmAttachmentKind) -> Unit {
    override fun invoke(kind: DmAttachmentKind) = viewModel.onAttachmentMenuKindSelected(kind)
}

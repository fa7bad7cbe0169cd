/*
 * Exposes one DmChatViewModel as a two-argument callback that forwards a chat message to a chosen
 * ForwardTarget.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.feature.dm.DmChatViewModel
import ru.lorrolia.app.feature.dm.DmMessageUiModel
import ru.lorrolia.app.feature.messages.ForwardTarget

// Cached bound method reference to DmChatViewModel.forward(DmMessageUiModel, ForwardTarget): Unit
internal class DmForwardReference(
    private val receiver: DmChatViewModel,
) : Function2<DmMessageUiModel, ForwardTarget, Unit> {
    /**
     * The arguments keep their order: the message comes first, then the target, and both pass
     * through unchanged.
     */
    override fun invoke(
        p1: DmMessageUiModel,
        p2: ForwardTarget,
    ) {
        return receiver.forward(p1, p2)
    }
}

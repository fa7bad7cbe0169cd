/*
 * Passes each realtime reaction event unchanged to applyReaction, with no chat filtering in this
 * collector.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.realtime.MessageReactionEvent

internal class ReactionCollector(
    private val viewModel: DmChatViewModel,
) : FlowCollector<MessageReactionEvent> {
    override suspend fun emit(value: MessageReactionEvent) {
        viewModel.applyReaction(value)
    }
}

package ru.lorrolia.app.feature.groupchat

import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.data.realtime.MessageReactionEvent

/** Collector that applies incoming message reactions to the view model. */
internal class GroupChatReactionCollector(
    private val viewModel: GroupChatViewModel,
) : FlowCollector<MessageReactionEvent> {
    /**
     * Every reaction event goes to applyReaction with no chat or topic check here.
     */
    override suspend fun emit(value: MessageReactionEvent) {
        viewModel.applyReaction(value)
    }
}

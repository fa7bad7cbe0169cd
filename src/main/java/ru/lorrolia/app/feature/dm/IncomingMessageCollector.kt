/*
 * Handles a newly received realtime message. It drops messages for other chats, then stores the
 * raw form and maps it to the display model. It then publishes the result as incoming and marks
 * the latest incoming message as read.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.realtime.ChatReceiveEvent

internal class IncomingMessageCollector(
    private val viewModel: DmChatViewModel,
) : FlowCollector<ChatReceiveEvent> {
    override suspend fun emit(value: ChatReceiveEvent) {
        if (!viewModel.belongsToThisChat(value.message)) return
        viewModel.rememberRaw(listOf(value.message))
        // If mapping returns nothing, handling stops here, after the raw copy is already stored,
        // so nothing is published and no read is sent.
        val msg = viewModel.repository.remapLoaded(listOf(value.message), viewModel.currentUserId).firstOrNull() ?: return
        viewModel.publishCanonical(msg, forceFollowBottom = true)
        viewModel.emitReadForLatestIncoming()
    }
}

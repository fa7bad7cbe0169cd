/*
 * Applies an edited message with the same chat filter, raw recording and mapping steps used for
 * new messages. It publishes the result as not incoming, sends no read, and then refreshes the
 * pinned list.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.realtime.ChatUpdatedEvent

internal class UpdatedMessageCollector(
    private val viewModel: DmChatViewModel,
) : FlowCollector<ChatUpdatedEvent> {
    override suspend fun emit(value: ChatUpdatedEvent) {
        if (!viewModel.belongsToThisChat(value.message)) return
        viewModel.rememberRaw(listOf(value.message))
        // An empty mapping result ends handling before publishing and before the pinned refresh.
        val msg = viewModel.repository.remapLoaded(listOf(value.message), viewModel.currentUserId).firstOrNull() ?: return
        viewModel.publishCanonical(msg, forceFollowBottom = false)
        viewModel.refreshPinned()
    }
}

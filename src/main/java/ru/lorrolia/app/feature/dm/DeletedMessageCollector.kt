/*
 * Removes a deleted message from local state, matching it by its remote id.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.realtime.ChatDeletedEvent

internal class DeletedMessageCollector(
    private val viewModel: DmChatViewModel,
) : FlowCollector<ChatDeletedEvent> {
    override suspend fun emit(value: ChatDeletedEvent) {
        viewModel.removeMessageLocally(
            DmMessageMapper.normalizeId(value.messageId),
        )
    }
}

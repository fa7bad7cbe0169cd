/*
 * Hands each receipt event unchanged to mergeReceipt; this collector does no chat filtering of its
 * own.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.FlowCollector

import ru.lorrolia.app.data.realtime.ChatReceiptEvent

internal class ReceiptCollector(
    private val viewModel: DmChatViewModel,
) : FlowCollector<ChatReceiptEvent> {
    override suspend fun emit(value: ChatReceiptEvent) {
        viewModel.mergeReceipt(value)
    }
}

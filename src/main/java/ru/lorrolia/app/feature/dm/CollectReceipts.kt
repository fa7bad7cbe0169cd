/*
 * Forwards every realtime receipt event to ReceiptCollector until collection of the client's
 * receipt flow ends.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun DmChatViewModel.collectReceipts(
    client: LorroliaRealtimeClient,
) {
    client.receipts.collect(ReceiptCollector(this))
}

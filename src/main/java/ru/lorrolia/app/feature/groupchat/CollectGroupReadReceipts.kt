/*
 * Collects the client's group read receipts, passing each event to mergeReadReceipt in arrival
 * order.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun GroupChatViewModel.collectGroupReadReceipts(client: LorroliaRealtimeClient) {
  client.groupReadReceipts.collect { event ->
    mergeReadReceipt(event)
  }
}

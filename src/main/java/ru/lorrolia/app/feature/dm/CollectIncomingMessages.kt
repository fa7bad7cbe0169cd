/*
 * Routes each realtime chat message to IncomingMessageCollector for as long as collection of the
 * client's message flow runs.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun DmChatViewModel.collectIncomingMessages(
    client: LorroliaRealtimeClient,
) {
    client.messages.collect(IncomingMessageCollector(this))
}

/*
 * Collects groupUpdated, and GroupChatUpdatedCollector forwards only the updates for this chat.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun GroupChatViewModel.collectGroupUpdated(client: LorroliaRealtimeClient) {
    client.groupUpdated.collect(GroupChatUpdatedCollector(this))
}

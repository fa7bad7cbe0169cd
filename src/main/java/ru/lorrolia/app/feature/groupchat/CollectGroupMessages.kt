/*
 * Collects groupMessages, and GroupChatMessageCollector ingests only the events that belong to
 * this chat.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun GroupChatViewModel.collectGroupMessages(client: LorroliaRealtimeClient) {
    client.groupMessages.collect(GroupChatMessageCollector(this, client))
}

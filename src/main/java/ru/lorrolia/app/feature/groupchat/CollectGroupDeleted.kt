/*
 * Collects the client's groupDeleted flow, handing every event to handleDeleted through
 * GroupChatDeletedCollector.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun GroupChatViewModel.collectGroupDeleted(client: LorroliaRealtimeClient) {
    client.groupDeleted.collect(GroupChatDeletedCollector(this))
}

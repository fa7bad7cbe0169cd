/*
 * Collects groupJoinAcks so that a matching successful join triggers a soft catch-up.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun GroupChatViewModel.collectGroupJoinAcks(client: LorroliaRealtimeClient) {
    client.groupJoinAcks.collect(GroupChatJoinAckCollector(this, client))
}

/*
 * On each reconnect tick, makes sure the client still has this chat set as its active group chat.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun GroupChatViewModel.collectReconnectTicks(client: LorroliaRealtimeClient) {
    client.reconnectTicks.collect(GroupChatReconnectCollector(client, this))
}

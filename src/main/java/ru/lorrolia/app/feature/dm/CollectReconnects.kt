/*
 * Each reconnect tick sends emitDeliveredSync for the current peer, then runs softCatchUp.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun DmChatViewModel.collectReconnects(client: LorroliaRealtimeClient) {
    client.reconnectTicks.collect(ReconnectTickCollector(client, this))
}

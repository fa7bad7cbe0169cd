/*
 * Forwards every realtime message update event to UpdatedMessageCollector until collection of that
 * flow ends.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun DmChatViewModel.collectUpdates(
    client: LorroliaRealtimeClient,
) {
    client.updated.collect(UpdatedMessageCollector(this))
}

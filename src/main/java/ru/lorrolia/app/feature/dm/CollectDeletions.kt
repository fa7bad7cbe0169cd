/*
 * Forwards every realtime deletion event to DeletedMessageCollector until collection of that flow
 * ends.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun DmChatViewModel.collectDeletions(
    client: LorroliaRealtimeClient,
) {
    client.deleted.collect(DeletedMessageCollector(this))
}

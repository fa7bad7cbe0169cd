/*
 * Routes each pinned-update signal from the client to the view model's refreshPinned.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun DmChatViewModel.collectPinnedUpdates(client: LorroliaRealtimeClient) {
    client.pinnedUpdates.collect(PinnedUpdateCollector(this))
}

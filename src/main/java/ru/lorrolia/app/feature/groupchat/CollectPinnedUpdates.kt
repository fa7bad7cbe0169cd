/*
 * Calls refreshPinned on every pinned-update emission and ignores the event's contents.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun GroupChatViewModel.collectPinnedUpdates(client: LorroliaRealtimeClient) {
  client.pinnedUpdates.collect { refreshPinned() }
}

package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

/** Reacts to this group being removed while the thread is open. */
internal suspend fun GroupChatViewModel.collectGroupRemoved(client: LorroliaRealtimeClient) {
  // Every emission is handled, and collection continues after the first removal.
  client.groupRemoved.collect { event -> handleRemoved(event) }
}

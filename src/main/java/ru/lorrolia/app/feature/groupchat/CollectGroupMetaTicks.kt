package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

/** Forwards group meta tick events to the view model. */
internal suspend fun GroupChatViewModel.collectGroupMetaTicks(client: LorroliaRealtimeClient) {
  // Ticks are handled in order until the flow ends or the caller is cancelled.
  client.groupMetaTicks.collect { tick -> handleMetaTick(tick) }
}

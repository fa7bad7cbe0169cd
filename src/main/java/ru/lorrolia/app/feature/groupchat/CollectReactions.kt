/*
 * Applies each reaction event from the client to the view model, one at a time.
 */
package ru.lorrolia.app.feature.groupchat

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun GroupChatViewModel.collectReactions(client: LorroliaRealtimeClient) {
  client.reactions.collect { event -> applyReaction(event) }
}

/*
 * Feeds client reactions into a ReactionCollector bound to this view model.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun DmChatViewModel.collectReactions(client: LorroliaRealtimeClient) {
    client.reactions.collect(ReactionCollector(this))
}

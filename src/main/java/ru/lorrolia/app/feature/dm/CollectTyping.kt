/*
 * Passes the client's typing events to a TypingEventCollector for this view model.
 */
package ru.lorrolia.app.feature.dm

import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

internal suspend fun DmChatViewModel.collectTyping(client: LorroliaRealtimeClient) {
    client.typing.collect(TypingEventCollector(this))
}

/*
 * Wraps an updated direct message in ChatUpdatedEvent and emits it on _updated.
 */
package ru.lorrolia.app.data.realtime

import ru.lorrolia.app.data.dm.DmMessageDto

suspend fun emitChatUpdated(client: LorroliaRealtimeClient, dto: DmMessageDto) {
    client._updated.emit(ChatUpdatedEvent(dto))
}

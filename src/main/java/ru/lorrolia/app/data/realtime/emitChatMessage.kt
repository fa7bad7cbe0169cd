/*
 * Wraps a received direct-message payload in ChatReceiveEvent and emits it on the client's
 * _messages, suspending until emit returns.
 */
package ru.lorrolia.app.data.realtime

import ru.lorrolia.app.data.dm.DmMessageDto

internal suspend fun LorroliaRealtimeClient.emitChatMessage(dto: DmMessageDto) {
    _messages.emit(ChatReceiveEvent(dto))
}

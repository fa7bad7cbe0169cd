/*
 * Emits an Access-kind meta tick for one group chat on _groupMetaTicks, carrying only the chat id.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitGroupAccessTick(chatId: String) {
    _groupMetaTicks.emit(GroupChatMetaTickEvent(chatId, GroupChatMetaTickKind.Access))
}

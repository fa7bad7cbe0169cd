/*
 * Emits a Members-kind meta tick for the given chat id on the shared _groupMetaTicks.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitGroupMembersTick(chatId: String) {
    _groupMetaTicks.emit(GroupChatMetaTickEvent(chatId, GroupChatMetaTickKind.Members))
}

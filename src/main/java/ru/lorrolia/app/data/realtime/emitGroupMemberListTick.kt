/*
 * Emits a Members-kind tick on _groupMetaTicks, the same event emitGroupMembersTick sends, so
 * collectors cannot tell the two callers apart.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitGroupMemberListTick(chatId: String) {
    _groupMetaTicks.emit(GroupChatMetaTickEvent(chatId, GroupChatMetaTickKind.Members))
}

/*
 * Emits a Permissions-kind meta tick for one chat on _groupMetaTicks, carrying no other payload.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitGroupPermissionsTick(chatId: String) {
    _groupMetaTicks.emit(GroupChatMetaTickEvent(chatId, GroupChatMetaTickKind.Permissions))
}

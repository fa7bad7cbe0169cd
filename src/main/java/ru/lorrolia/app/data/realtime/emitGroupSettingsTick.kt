/*
 * Emits a Settings-kind meta tick for one chat on _groupMetaTicks, keyed only by chat id.
 */
package ru.lorrolia.app.data.realtime

internal suspend fun LorroliaRealtimeClient.emitGroupSettingsTick(chatId: String) {
    _groupMetaTicks.emit(GroupChatMetaTickEvent(chatId, GroupChatMetaTickKind.Settings))
}

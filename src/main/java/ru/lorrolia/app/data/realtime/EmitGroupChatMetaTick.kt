/*
 * Emits a group meta tick on _groupMetaTicks, always of kind Topics.
 */
package ru.lorrolia.app.data.realtime

suspend fun emitGroupChatMetaTick(client: LorroliaRealtimeClient, chatId: String) {
    client._groupMetaTicks.emit(GroupChatMetaTickEvent(chatId, GroupChatMetaTickKind.Topics))
}

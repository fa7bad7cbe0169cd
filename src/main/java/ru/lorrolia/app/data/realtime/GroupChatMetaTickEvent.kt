package ru.lorrolia.app.data.realtime

/** Событие «обновите снимок настроек/прав/доступа». */
data class GroupChatMetaTickEvent(
    val chatId: String,
    val kind: GroupChatMetaTickKind,
)

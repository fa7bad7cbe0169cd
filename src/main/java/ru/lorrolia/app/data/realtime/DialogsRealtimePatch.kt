package ru.lorrolia.app.data.realtime

/** Изменение в списке диалогов из сокета. */
data class DialogsRealtimePatch(
    val peerId: String,
    val previewText: String,
    val timestampIso: String?,
    val sortAtMillis: Long,
    val unreadDelta: Int,
    val fromCurrentUser: Boolean,
)

package ru.lorrolia.app.data.groupchat

import ru.lorrolia.app.data.realtime.VoiceRoomEvent
import ru.lorrolia.app.data.realtime.VoiceRoomPermissions

/** Снимок голосовой комнаты: роль/права + активность. */
data class VoiceRoomInfo(
    val role: String?,
    val canModerate: Boolean,
    val canMuteKick: Boolean,
    val canSpeak: Boolean,
    val canPtt: Boolean,
    val permissions: VoiceRoomPermissions,
    val events: List<VoiceRoomEvent>,
    val title: String?,
    val userLimit: Int,
    val canEditSettings: Boolean = false,
)

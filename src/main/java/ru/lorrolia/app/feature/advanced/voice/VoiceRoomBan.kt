package ru.lorrolia.app.feature.advanced.voice

/** A banned participant snapshot (id + display name, no avatar). */
data class VoiceRoomBan(
    val userId: String,
    val name: String,
)

/*
 * Carries a voice room's role, permission flags, permissions object and event list as serializable
 * data.
 */
package ru.lorrolia.app.data.groupchat

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so each may be missing when decoding; missing events become an
 * empty list.
 */
@Serializable
data class VoiceRoomStateDto(
    val myRole: String? = null,
    val canModerate: Boolean? = null,
    val canMuteKick: Boolean? = null,
    val canManageTopics: Boolean? = null,
    val canSpeak: Boolean? = null,
    val canPtt: Boolean? = null,
    val permissions: VoiceRoomPermissionsDto? = null,
    val events: List<VoiceRoomEventDto> = emptyList()
)

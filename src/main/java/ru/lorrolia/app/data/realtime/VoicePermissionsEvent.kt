/*
 * Pairs a chat topic with a set of voice room permissions.
 */
package ru.lorrolia.app.data.realtime

data class VoicePermissionsEvent(
    val chatId: String,
    val topicId: String,
    val permissions: VoiceRoomPermissions,
)

/*
 * Muted and deafened flags for one chat topic, with optional released and reason strings.
 */
package ru.lorrolia.app.data.realtime

data class VoiceForcedEvent(
    val chatId: String,
    val topicId: String,
    val muted: Boolean,
    val deafened: Boolean,
    val released: String?,
    val reason: String?,
)

/*
 * Kick notice for one chat topic, with an optional by value and a banned flag.
 */
package ru.lorrolia.app.data.realtime

data class VoiceKickedEvent(
    val chatId: String,
    val topicId: String,
    val by: String?,
    val banned: Boolean,
)

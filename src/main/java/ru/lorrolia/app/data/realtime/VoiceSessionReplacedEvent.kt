/*
 * Reports a replaced voice session's chat and topic, plus an optional reason and code.
 */
package ru.lorrolia.app.data.realtime

data class VoiceSessionReplacedEvent(
    val chatId: String,
    val topicId: String,
    val reason: String?,
    val code: String?,
)

/*
 * Pairs a voice session manager with its chat, topic and display titles.
 */
package ru.lorrolia.app.feature.advanced.voice

data class ActiveVoiceSession(
    val manager: AdvancedVoiceSessionManager,
    val chatId: String,
    val topicId: String,
    val topicTitle: String,
    val groupTitle: String,
)

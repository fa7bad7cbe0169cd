/*
 * Holds a user's webcam and screen-share state in a chat topic; every media field defaults to
 * null.
 */
package ru.lorrolia.app.data.realtime

data class VoiceMediaStateEvent(
    val chatId: String,
    val topicId: String,
    val userId: String,
    val webcamOn: Boolean? = null,
    val screenSharing: Boolean? = null,
    val webcamMid: String? = null,
    val screenMid: String? = null,
)

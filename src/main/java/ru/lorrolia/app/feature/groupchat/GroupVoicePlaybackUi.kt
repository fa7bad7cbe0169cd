/*
 * Voice playback state with position and duration in milliseconds; mediaId may be null.
 */
package ru.lorrolia.app.feature.groupchat

data class GroupVoicePlaybackUi(
    val mediaId: String?,
    val playing: Boolean,
    val positionMs: Long,
    val durationMs: Long,
)

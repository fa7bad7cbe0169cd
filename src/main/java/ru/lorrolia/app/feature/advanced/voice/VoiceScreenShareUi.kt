/*
 * Describes one screen share for display: who shares it, its track and its viewers.
 */
package ru.lorrolia.app.feature.advanced.voice

import org.webrtc.VideoTrack

data class VoiceScreenShareUi(
    val userId: String,
    val name: String,
    val isLocal: Boolean,
    val track: VideoTrack?,
    val viewers: List<String> = emptyList(),
)

/*
 * Immutable UI state for one voice participant, identified by user id and session key. It holds
 * the mute, speaking, lock, webcam and screen-share flags and the WebRTC tracks to render.
 */
package ru.lorrolia.app.feature.advanced.voice

import org.webrtc.VideoTrack

data class AdvancedVoiceUiParticipant(
    val userId: String,
    val sessionKey: String,
    val displayName: String,
    val muted: Boolean,
    val speaking: Boolean,
    val isLocalSession: Boolean,
    val avatarKey: String?,
    val subtitle: String? = null,
    val role: String? = null,
    val lockedMuted: Boolean = false,
    val lockedDeafened: Boolean = false,
    val webcamOn: Boolean = false,
    val screenSharing: Boolean = false,
    val watchingUserId: String? = null,
    val webcamVideoTrack: VideoTrack? = null,
    val screenVideoTrack: VideoTrack? = null,
)

/*
 * Holds one call's state as read-only properties: phase, peer details, mute, speaker and camera
 * toggles, and WebRTC video tracks.
 */
package ru.lorrolia.app.feature.calls

import org.webrtc.VideoTrack

/**
 * Each field has a default, so DmCallUi() is Idle with an empty peer, no video tracks and the
 * front camera selected.
 */
data class DmCallUi(
    val phase: DmCallPhase = DmCallPhase.Idle,
    val peerId: String = "",
    val peerName: String = "",
    val peerAvatarKey: String? = null,
    val muted: Boolean = false,
    val speakerOn: Boolean = false,
    val connectedAtMs: Long = 0L,
    val reconnecting: Boolean = false,
    val remoteVideo: VideoTrack? = null,
    val localVideo: VideoTrack? = null,
    val cameraOn: Boolean = false,
    val cameraFront: Boolean = true,
    val screenSharing: Boolean = false,
    val message: String? = null,
)

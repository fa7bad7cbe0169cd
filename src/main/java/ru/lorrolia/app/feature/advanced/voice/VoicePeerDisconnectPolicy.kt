package ru.lorrolia.app.feature.advanced.voice

import org.webrtc.PeerConnection

/**
 * Pure policy for handling a participant's [PeerConnection] state changes:
 * recreate at once on `FAILED`, wait out a grace period on `DISCONNECTED`.
 */
object VoicePeerDisconnectPolicy {
    /**
     * How long a peer may sit in `DISCONNECTED` before we rebuild. A hard
     * `FAILED` still recreates immediately.
     */
    const val DISCONNECTED_GRACE_MS = 8_000L

    /**
     * FAILED gets no grace period and is rebuilt at once.
     */
    fun shouldRecreateImmediately(state: PeerConnection.PeerConnectionState): Boolean = state == PeerConnection.PeerConnectionState.FAILED

    /**
     * DISCONNECTED may recover by itself, so rebuilding waits DISCONNECTED_GRACE_MS. NEW and
     * CLOSED neither start nor cancel the timer.
     */
    fun shouldStartDisconnectGrace(state: PeerConnection.PeerConnectionState): Boolean = state == PeerConnection.PeerConnectionState.DISCONNECTED

    /** Connection recovered — cancel the pending grace timer, no recreate needed. */
    fun shouldCancelDisconnectGrace(state: PeerConnection.PeerConnectionState): Boolean =
        state == PeerConnection.PeerConnectionState.CONNECTED ||
            state == PeerConnection.PeerConnectionState.CONNECTING

    /** No grace-timer recreate while a webcam toggle is in flight or the camera was stopped on purpose. */
    fun allowDisconnectGraceRecreate(
        webcamToggleInFlight: Boolean,
        cameraStopIntentional: Boolean,
    ): Boolean = !webcamToggleInFlight && !cameraStopIntentional
}

/*
 * Pure predicates that judge the voice connection state. The two-argument shouldBeConnected
 * returns true when any peer is connected or when no non-blank remote user id remains to wait for.
 * The four-argument form also requires a joined server and ready local audio. isPeerMediaReady
 * accepts a connected peer connection, connected or completed ICE, or a remote track with inbound
 * bytes as proof of media.
 */
package ru.lorrolia.app.feature.advanced.voice

object VoiceConnectedGate {
    fun shouldBeConnected(
        anyPeerConnected: Boolean,
        remoteOtherUserIds: Collection<String>,
    ): Boolean {
        if (anyPeerConnected) return true
        if (remoteOtherUserIds.isEmpty()) return true
        return remoteOtherUserIds.all { it.isBlank() }
    }

    fun shouldBeConnected(
        joinedServer: Boolean,
        localAudioReady: Boolean,
        anyPeerConnected: Boolean,
        remoteOtherUserIds: Collection<String>,
    ): Boolean = joinedServer && localAudioReady && shouldBeConnected(anyPeerConnected, remoteOtherUserIds)

    fun isPeerMediaReady(
        pcConnected: Boolean,
        hasRemoteAudioTrack: Boolean,
        iceConnectedOrCompleted: Boolean = false,
        inboundAudioBytesReceived: Long = 0,
    ): Boolean =
        pcConnected ||
            iceConnectedOrCompleted ||
            (hasRemoteAudioTrack && inboundAudioBytesReceived > 0)

    /**
     * Exact, case-sensitive match; null or any other code returns false.
     */
    fun isHandoffConflictCode(code: String?): Boolean = code == "VOICE_ACTIVE_ON_OTHER_CLIENT"
}

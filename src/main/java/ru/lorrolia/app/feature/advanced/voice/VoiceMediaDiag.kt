/*
 * Writes WebRTC media diagnostics to Logcat under one tag. snapshotPeer reads a peer connection's
 * signaling, connection and ICE states, the audio and video sender tracks and the audio
 * transceiver directions. It adds the audio and video directions from the local SDP, which
 * sdpMediaDirection parses, and sends everything as one log line. Missing objects show up as
 * "null" in that line rather than being skipped.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.util.Log
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription

/**
 * Media path diagnostics.
 */
object VoiceMediaDiag {
    const val TAG = "LORROLIA_VOICE_MEDIA"

    fun log(
        event: String,
        detail: String = "",
    ) {
        val d = if (detail.isBlank()) "" else " $detail"
        // Any exception thrown by Log.d is swallowed, so logging never fails into the caller.
        runCatching { Log.d(TAG, "$event$d") }
    }

    fun snapshotPeer(
        label: String,
        remoteUserId: String,
        pc: PeerConnection,
        videoSender: RtpSender?,
    ) {
        // A sender that already carries an audio track is preferred. Otherwise the sender of the
        // first audio transceiver is used, and it may have no track.
        val audioSender =
            pc.senders.firstOrNull { it.track()?.kind() == "audio" }
                ?: pc.transceivers
                    .firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }
                    ?.sender
        val audioTrack = audioSender?.track()
        // The explicitly passed videoSender wins. If it is null, the first sender carrying a video
        // track is used.
        val videoTrack = videoSender?.track() ?: pc.senders.firstOrNull { it.track()?.kind() == "video" }?.track()
        val audioTransceiver =
            pc.transceivers.firstOrNull {
                it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ||
                    it.sender.track()?.kind() == "audio" ||
                    it.receiver.track()?.kind() == "audio"
            }
        log(
            label,
            buildString {
                append("peer=").append(remoteUserId)
                append(" signaling=").append(pc.signalingState())
                append(" connection=").append(pc.connectionState())
                append(" ice=").append(pc.iceConnectionState())
                append(" audioSenderTrack=").append(audioTrack?.id())
                append(" audioEnabled=").append(audioTrack?.enabled())
                append(" audioState=").append(audioTrack?.state())
                append(" audioDirection=").append(audioTransceiver?.direction)
                append(" audioCurrent=").append(audioTransceiver?.currentDirection)
                append(" videoSenderTrack=").append(videoTrack?.id())
                // The identity hash lets separate log lines show whether the same RtpSender object
                // was used.
                append(" videoSenderHash=").append(videoSender?.let { System.identityHashCode(it) })
                append(" sdpAudio=").append(sdpMediaDirection(pc.localDescription?.description, "audio"))
                append(" sdpVideo=").append(sdpMediaDirection(pc.localDescription?.description, "video"))
            },
        )
    }

    fun sdpMediaDirection(
        sdp: String?,
        media: String,
    ): String {
        // Returns "none" when there is no SDP, "missing" when it has no matching m= line, or
        // otherwise "port=<port>/<direction>".
        if (sdp.isNullOrBlank()) return "none"
        val lines = sdp.lineSequence().toList()
        // Only the first section whose m= line starts with the media name is inspected.
        val start = lines.indexOfFirst { it.startsWith("m=$media") }
        if (start < 0) return "missing"
        val portLine = lines[start]
        // The port is the second space-separated token, so "m=audio 9 UDP/TLS/RTP/SAVPF 111" gives
        // "9", and a line with no second token gives "?".
        val port =
            portLine
                .split(" ")
                .getOrNull(1) ?: "?"
        var dir = "default"
        // Scanning stops at the next m= line and the last direction attribute wins. "m=audio 9 …"
        // followed by "a=recvonly" yields "port=9/recvonly", and a section without one stays
        // "default".
        for (i in (start + 1) until lines.size) {
            val line = lines[i]
            if (line.startsWith("m=")) break
            when (line) {
                "a=sendrecv" -> dir = "sendrecv"
                "a=sendonly" -> dir = "sendonly"
                "a=recvonly" -> dir = "recvonly"
                "a=inactive" -> dir = "inactive"
            }
        }
        return "port=$port/$dir"
    }
}

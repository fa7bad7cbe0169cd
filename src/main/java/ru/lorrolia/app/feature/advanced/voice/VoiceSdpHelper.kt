package ru.lorrolia.app.feature.advanced.voice

object VoiceSdpHelper {
    /**
     * False for null or blank SDP. True if any "m=video" line has a port other than 0. A line with
     * no port counts as inactive.
     */
    fun sdpHasActiveVideo(sdp: String?): Boolean {
        if (sdp.isNullOrBlank()) return false
        return sdp.lineSequence().any { line ->
            if (!line.startsWith("m=video")) return@any false
            // A port of 0 marks the video section as disabled.
            val parts = line.split(" ")
            parts.size > 1 && parts[1] != "0"
        }
    }
}

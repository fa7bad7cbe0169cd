/*
 * Keeps an in-memory record of voice and camera lifecycle events for diagnostics. Each call to log
 * formats one timestamped line and appends it to a shared concurrent deque, which is trimmed to
 * the newest RING_MAX entries. toCopyableText prints the supplied current state followed by those
 * buffered lines, oldest first. nextCameraStopOp hands out increasing numbers that callers can
 * pass back into log as cameraStopOp.
 */
package ru.lorrolia.app.feature.advanced.voice

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicInteger

/**
 * Voice/camera lifecycle diagnostics.
 */
object VoiceLifecycleDiag {
    const val TAG = "LORROLIA_VOICE_LIFECYCLE"
    private const val RING_MAX = 50
    /**
     * Entries are ordered oldest at the head and newest at the tail, so trimming removes from the
     * head.
     */
    private val ring = ConcurrentLinkedDeque<String>()
    private val cameraStopOp = AtomicInteger(0)

    /**
     * The counter starts at 0, so the first call returns 1.
     */
    fun nextCameraStopOp(): Int = cameraStopOp.incrementAndGet()

    fun log(
        event: String,
        reason: String = "",
        topicId: String? = null,
        cameraState: String? = null,
        voiceSessionState: String? = null,
        socketConnected: Boolean? = null,
        peerCount: Int? = null,
        cameraStopOp: Int? = null,
    ) {
        // Only non-null arguments are appended, and reason only when non-blank; for example
        // log("stop", cameraStopOp = 3) yields "<time> stop cameraStopOp=3".
        val parts =
            buildString {
                append(nowIso())
                append(' ')
                append(event)
                if (reason.isNotBlank()) append(" reason=$reason")
                if (topicId != null) append(" topicId=$topicId")
                if (cameraState != null) append(" cameraState=$cameraState")
                if (voiceSessionState != null) append(" voiceSessionState=$voiceSessionState")
                if (socketConnected != null) append(" socketConnected=$socketConnected")
                if (peerCount != null) append(" peerCount=$peerCount")
                if (cameraStopOp != null) append(" cameraStopOp=$cameraStopOp")
            }
        ring.addLast(parts)
        // The oldest entries are dropped until at most RING_MAX (50) remain, so the 51st call
        // evicts the first line.
        while (ring.size > RING_MAX) ring.pollFirst()
    }

    fun snapshot(): List<String> = ring.toList()

    fun clear() {
        ring.clear()
    }

    fun toCopyableText(
        voiceConnected: Boolean,
        socketConnected: Boolean,
        topicId: String?,
        peerCount: Int,
        cameraState: String,
        cameraTrackPresent: Boolean,
        audioTrackPresent: Boolean,
    ): String =
        buildString {
            appendLine("=== LORROLIA VOICE LIFECYCLE DIAG ===")
            appendLine("voiceConnected=$voiceConnected")
            appendLine("socketConnected=$socketConnected")
            appendLine("topicId=${topicId ?: "null"}")
            appendLine("peerCount=$peerCount")
            appendLine("cameraState=$cameraState")
            appendLine("cameraTrackPresent=$cameraTrackPresent")
            appendLine("audioTrackPresent=$audioTrackPresent")
            // The heading always says RING_MAX even when fewer lines are buffered.
            appendLine("--- last $RING_MAX LORROLIA_VOICE_LIFECYCLE ---")
            val ml = snapshot()
            if (ml.isEmpty()) {
                appendLine("(none)")
            } else {
                ml.forEach { appendLine(it) }
            }
        }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
     * output uses the default time zone and has no offset.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
            .format(Date())
}

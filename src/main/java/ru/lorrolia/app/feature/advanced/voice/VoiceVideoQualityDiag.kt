/*
 * Collects diagnostics about outgoing WebRTC video into one copyable text report. Camera callbacks
 * store capture details in volatile fields of this singleton, and resetCapture returns them to
 * "N/A" and drops the bitrate baseline. parseOutboundStats turns a stats report into an
 * OutboundSample, keeping the previous bytesSent reading so that repeated calls can yield a
 * bitrate. collectSenderParams renders the video sender's encodings as one string. snapshotFrom
 * merges the stored camera fields with these results and caller-supplied state into a Snapshot,
 * and toCopyableText prints that Snapshot under section headings.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.os.Build
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

/**
 * Video quality diagnostics for WebRTC video sending.
 */
object VoiceVideoQualityDiag {
    const val TAG = "LORROLIA_VIDEO_QUALITY"

    /**
     * Every field is an already-formatted string defaulting to "N/A", so a Snapshot can be
     * rendered even when nothing has been recorded.
     */
    data class Snapshot(
        val cameraBackend: String = "N/A",
        val cameraDevice: String = "N/A",
        val requested: String = "N/A",
        val successfulAttempt: String = "N/A",
        val firstRaw: String = "N/A",
        val firstRotation: String = "N/A",
        val firstDisplay: String = "N/A",
        val trackEnabled: String = "N/A",
        val trackState: String = "N/A",
        val outboundFrame: String = "N/A",
        val outboundFps: String = "N/A",
        val outboundBitrateKbps: String = "N/A",
        val framesEncoded: String = "N/A",
        val framesSent: String = "N/A",
        val qualityLimitationReason: String = "N/A",
        val codec: String = "N/A",
        val senderEncodings: String = "N/A",
        val voiceConnected: String = "N/A",
        val audioTrackEnabled: String = "N/A",
        val webcamOn: String = "N/A",
        val screenSharing: String = "N/A",
    ) {
        /**
         * Device lines are read from Build when the text is built, not stored in the Snapshot, and
         * the section order differs from the constructor order, with sender encodings printed
         * before outbound RTP.
         */
        fun toCopyableText(): String = buildString {
            appendLine("=== LORROLIA ANDROID VIDEO QUALITY DIAG ===")
            appendLine("DEVICE:")
            appendLine("manufacturer=${Build.MANUFACTURER}")
            appendLine("model=${Build.MODEL}")
            appendLine("android=${Build.VERSION.RELEASE}")
            appendLine("sdk=${Build.VERSION.SDK_INT}")
            appendLine("CAMERA:")
            appendLine("backend=$cameraBackend")
            appendLine("device=$cameraDevice")
            appendLine("requested=$requested")
            appendLine("successfulAttempt=$successfulAttempt")
            appendLine("FIRST FRAME:")
            appendLine("raw=$firstRaw")
            appendLine("rotation=$firstRotation")
            appendLine("display=$firstDisplay")
            appendLine("VIDEO TRACK:")
            appendLine("enabled=$trackEnabled")
            appendLine("state=$trackState")
            appendLine("RTP SENDER:")
            appendLine("encodings=$senderEncodings")
            appendLine("OUTBOUND RTP:")
            appendLine("frame=$outboundFrame")
            appendLine("fps=$outboundFps")
            appendLine("bitrateKbps=$outboundBitrateKbps")
            appendLine("framesEncoded=$framesEncoded")
            appendLine("framesSent=$framesSent")
            appendLine("qualityLimitationReason=$qualityLimitationReason")
            appendLine("codec=$codec")
            appendLine("VOICE:")
            appendLine("connected=$voiceConnected")
            appendLine("audioTrackEnabled=$audioTrackEnabled")
            appendLine("webcamOn=$webcamOn")
            appendLine("screenSharing=$screenSharing")
        }
    }

    data class OutboundSample(
        val frame: String,
        val fps: String,
        val bitrateKbps: String,
        val framesEncoded: String,
        val framesSent: String,
        val qualityLimitationReason: String,
        val codec: String,
    )

    /**
     * Written by the camera callbacks and read by snapshotFrom; no lock groups these writes, so a
     * snapshot taken during an update or reset can see some fields changed and others not.
     */
    @Volatile private var cameraBackend: String = "N/A"
    @Volatile private var cameraDevice: String = "N/A"
    @Volatile private var requested: String = "N/A"
    @Volatile private var successfulAttempt: String = "N/A"
    @Volatile private var firstRaw: String = "N/A"
    @Volatile private var firstRotation: String = "N/A"
    @Volatile private var firstDisplay: String = "N/A"

    /**
     * Holds the last bytesSent value and the time it was read, as the baseline for the next
     * bitrate; null after resetCapture, so the next parse passes no previous values to the rate
     * helper.
     */
    private val lastBytes = AtomicReference<Pair<Long, Long>?>(null) // bytesSent, timeMs

    /**
     * Discards its input, yet callers still build their detail strings before calling it.
     */
    fun log(event: String, detail: String = "") {
        // Logging output is disabled; events are discarded.
    }

    /**
     * requested is overwritten on every attempt, while attempt itself is only passed to log.
     */
    fun onCameraRequest(backend: String, device: String, requestedWxHxFps: String, attempt: Int) {
        cameraBackend = backend
        cameraDevice = device
        requested = requestedWxHxFps
        log(
            "CAMERA_REQUEST",
            "backend=$backend device=$device requested=$requestedWxHxFps attempt=$attempt",
        )
    }

    fun onCameraAttemptFailed(requestedWxHxFps: String, reason: String) {
        log("CAMERA_ATTEMPT_FAILED", "requested=$requestedWxHxFps reason=$reason")
    }

    fun onCameraFallback(from: String, to: String) {
        log("CAMERA_FALLBACK", "from=$from to=$to")
    }

    /**
     * Only this call sets successfulAttempt, so after a failure or fallback it keeps the last
     * accepted request.
     */
    fun onCameraStartAccepted(requestedWxHxFps: String) {
        successfulAttempt = requestedWxHxFps
        log("CAMERA_START_ACCEPTED", "requested=$requestedWxHxFps")
    }

    /**
     * The raw size and rotation are stored as passed, e.g. 1280x720 and 90; the display size comes
     * from the math helper.
     */
    fun onFirstFrame(rawW: Int, rawH: Int, rotation: Int) {
        val display = VoiceVideoQualityMath.displaySize(rawW, rawH, rotation)
        firstRaw = "${rawW}x$rawH"
        firstRotation = rotation.toString()
        firstDisplay = "${display.width}x${display.height}"
        log("FIRST_FRAME", "raw=$firstRaw rotation=$firstRotation display=$firstDisplay")
    }

    /**
     * Clearing lastBytes as well stops the first bitrate after a restart from being computed
     * against bytes counted in the previous capture.
     */
    fun resetCapture() {
        cameraBackend = "N/A"
        cameraDevice = "N/A"
        requested = "N/A"
        successfulAttempt = "N/A"
        firstRaw = "N/A"
        firstRotation = "N/A"
        firstDisplay = "N/A"
        lastBytes.set(null)
    }

    /**
     * Nullable inputs become "N/A" when null, and a blank senderEncodings does too, while the
     * non-null booleans always print as true or false.
     */
    fun snapshotFrom(
        trackEnabled: Boolean?,
        trackState: String?,
        senderEncodings: String,
        outbound: OutboundSample?,
        voiceConnected: Boolean,
        audioTrackEnabled: Boolean?,
        webcamOn: Boolean,
        screenSharing: Boolean,
    ): Snapshot {
        return Snapshot(
            cameraBackend = cameraBackend,
            cameraDevice = cameraDevice,
            requested = requested,
            successfulAttempt = successfulAttempt,
            firstRaw = firstRaw,
            firstRotation = firstRotation,
            firstDisplay = firstDisplay,
            trackEnabled = trackEnabled?.toString() ?: "N/A",
            trackState = trackState ?: "N/A",
            outboundFrame = outbound?.frame ?: "N/A",
            outboundFps = outbound?.fps ?: "N/A",
            outboundBitrateKbps = outbound?.bitrateKbps ?: "N/A",
            framesEncoded = outbound?.framesEncoded ?: "N/A",
            framesSent = outbound?.framesSent ?: "N/A",
            qualityLimitationReason = outbound?.qualityLimitationReason ?: "N/A",
            codec = outbound?.codec ?: "N/A",
            senderEncodings = senderEncodings.ifBlank { "N/A" },
            voiceConnected = voiceConnected.toString(),
            audioTrackEnabled = audioTrackEnabled?.toString() ?: "N/A",
            webcamOn = webcamOn.toString(),
            screenSharing = screenSharing.toString(),
        )
    }

    /** Extract outbound-rtp + codec info from WebRTC stats. */
    fun parseOutboundStats(report: RTCStatsReport, nowMs: Long): OutboundSample {
        // codec stats id -> mimeType
        val codecMap = mutableMapOf<String, String>()
        // These keep the last value found across all matching outbound entries, read after the
        // loop.
        var codecId: String? = null
        var framesEncoded: Long? = null
        var framesSent: Long? = null
        var framesPerSecond: Double? = null
        var frameWidth: Long? = null
        var frameHeight: Long? = null
        var bytesSent: Long? = null
        var qualityLimitationReason: String? = null

        val map = report.statsMap
        // Codec entries may come before or after the outbound entry, so the codec is resolved
        // after the loop ends.
        for (stats in map.values) {
            when (stats.type) {
                "codec" -> {
                    val mime = stats.members["mimeType"]?.toString()
                    if (mime != null) codecMap[stats.id] = mime
                }
                "outbound-rtp" -> {
                    // kind falls back to mediaType. Because && binds tighter than ||, an entry is
                    // skipped when its kind is known and is not video, or when it has no kind and
                    // lacks both frameWidth and framesEncoded. For example, "audio" is skipped,
                    // while a kindless entry that has framesEncoded is kept.
                    val kind = stats.members["kind"]?.toString() ?: stats.members["mediaType"]?.toString()
                    // Skip non-video entries; without a kind, require video-specific members
                    if (kind != null && kind != "video" ||
                        !stats.members.containsKey("frameWidth") &&
                        !stats.members.containsKey("framesEncoded") &&
                        kind != "video"
                    ) continue
                    // A member is taken only when it is a Number; otherwise the value from an
                    // earlier video entry stays, so with several entries each member comes from
                    // the last entry that has it.
                    frameWidth = (stats.members["frameWidth"] as? Number)?.toLong() ?: frameWidth
                    frameHeight = (stats.members["frameHeight"] as? Number)?.toLong() ?: frameHeight
                    framesPerSecond = (stats.members["framesPerSecond"] as? Number)?.toDouble() ?: framesPerSecond
                    framesEncoded = (stats.members["framesEncoded"] as? Number)?.toLong() ?: framesEncoded
                    framesSent = (stats.members["framesSent"] as? Number)?.toLong() ?: framesSent
                    bytesSent = (stats.members["bytesSent"] as? Number)?.toLong() ?: bytesSent
                    qualityLimitationReason =
                        stats.members["qualityLimitationReason"]?.toString() ?: qualityLimitationReason
                    codecId = stats.members["codecId"]?.toString() ?: codecId
                }
            }
        }

        // Both dimensions are needed; with only one, the frame is reported as "N/A".
        val frameStr = if (frameWidth != null && frameHeight != null) {
            "${frameWidth}x${frameHeight}"
        } else "N/A"

        val sent = bytesSent
        val bitrateKbps = if (sent != null) {
            // getAndSet stores this reading and returns the previous one atomically, so two
            // overlapping calls never share a baseline. The baseline moves only when bytesSent is
            // present.
            val prev = lastBytes.getAndSet(sent to nowMs)
            val kbps = VoiceVideoQualityMath.bitrateKbps(prev?.first, prev?.second, sent, nowMs)
            kbps?.toString() ?: "N/A"
        } else {
            "N/A"
        }

        // This branch is taken only when frameWidth is missing; a width without a height goes to
        // the other branch with frame=N/A.
        if (frameStr == "N/A" && frameWidth == null) {
            log("OUTBOUND_RTP", "frameWidth/Height NOT AVAILABLE IN CURRENT WEBRTC STATS API")
        } else {
            log(
                "OUTBOUND_RTP",
                "frame=$frameStr fps=${framesPerSecond ?: "N/A"} bitrateKbps=$bitrateKbps qualityLimitationReason=${qualityLimitationReason ?: "N/A"}",
            )
        }

        // Resolves to "N/A" when the outbound entry had no codecId or no codec entry with a
        // mimeType matched it.
        val codec = codecId?.let { codecMap[it] } ?: "N/A"

        return OutboundSample(
            frame = frameStr,
            fps = framesPerSecond?.toString() ?: "N/A",
            bitrateKbps = bitrateKbps,
            framesEncoded = framesEncoded?.toString() ?: "N/A",
            framesSent = framesSent?.toString() ?: "N/A",
            qualityLimitationReason = qualityLimitationReason ?: "N/A",
            codec = codec,
        )
    }

    /**
     * Returns "N/A" when there is no connection and "no_video_sender" when no sender has a video
     * track; otherwise only the first video sender is used.
     */
    fun collectSenderParams(pc: PeerConnection?): String {
        if (pc == null) return "N/A"
        val videoSender = pc.senders.firstOrNull { it.track()?.kind() == "video" }
            ?: return "no_video_sender"
        // Any exception while reading the parameters becomes "error:" followed by its message,
        // instead of propagating.
        return runCatching {
            val params = videoSender.parameters
            val enc = params.encodings
            // In this case degradationPreference is not appended.
            if (enc.isNullOrEmpty()) return@runCatching "encodings=0"
            // Each encoding becomes "[i] active=… networkPriority=…"; the entries are joined with
            // "; " and degradationPreference is added once at the end, e.g. "[0] … ; [1] …
            // degradationPreference=…".
            enc.mapIndexed { idx, e ->
                buildString {
                    append("[$idx]")
                    append(" active=${e.active}")
                    append(" maxBitrateBps=${e.maxBitrateBps ?: "N/A"}")
                    append(" minBitrateBps=${e.minBitrateBps ?: "N/A"}")
                    append(" maxFramerate=${e.maxFramerate ?: "N/A"}")
                    append(" scaleResolutionDownBy=${e.scaleResolutionDownBy ?: "N/A"}")
                    append(" networkPriority=${e.networkPriority}")
                }
            }.joinToString("; ") + " degradationPreference=${params.degradationPreference ?: "N/A"}"
        }.getOrElse { "error:${it.message}" }
    }
}

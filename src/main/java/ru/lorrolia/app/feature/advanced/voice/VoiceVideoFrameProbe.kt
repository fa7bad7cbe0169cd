/*
 * Counts the frames that reach a WebRTC video sink and logs the first frame, then at most about
 * one summary per second, tagged with the stage label. attach binds one track at a time and
 * unbinds any earlier one first; detach unbinds it. onFrame updates the atomic counters that
 * framesReceived reads.
 */
package ru.lorrolia.app.feature.advanced.voice

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Проверяет, что на sink доходят кадры (ограниченный лог).
 */
internal class VoiceVideoFrameProbe(
    private val sourceLabel: String,
) : VideoSink {
    private val frames = AtomicLong(0)
    private val lastW = AtomicInteger(0)
    private val lastH = AtomicInteger(0)
    private val lastRot = AtomicInteger(0)
    private val lastLogMs = AtomicLong(0)
    private val boundTrack = AtomicReference<VideoTrack?>(null)

    fun attach(track: VideoTrack) {
        // Detaching first keeps the probe registered as a sink on only one track.
        detach()
        boundTrack.set(track)
        track.addSink(this)
        VoiceVideoDiag.log(
            TAG_FRAME,
            "probe attach stage=$sourceLabel trackHash=${System.identityHashCode(track)}",
        )
        VoiceVideoDiag.trackIdentity("probe:$sourceLabel", track)
    }

    fun detach() {
        // getAndSet means repeated or concurrent detach calls remove the sink and log only once.
        // With no bound track, detach does nothing.
        val t = boundTrack.getAndSet(null) ?: return
        runCatching { t.removeSink(this) }
        VoiceVideoDiag.log(TAG_FRAME, "probe detach stage=$sourceLabel")
    }

    fun framesReceived(): Long = frames.get()

    override fun onFrame(frame: VideoFrame) {
        // The counter is never reset when a track is re-attached, so the first-frame branch runs
        // only once for each probe.
        val n = frames.incrementAndGet()
        lastW.set(frame.buffer.width)
        lastH.set(frame.buffer.height)
        lastRot.set(frame.rotation)
        val t = boundTrack.get()
        if (n == 1L) {
            VoiceVideoDiag.log(
                TAG_FRAME,
                "stage=$sourceLabel count=1 width=${lastW.get()} height=${lastH.get()} rotation=${lastRot.get()} trackHash=${t?.let { System.identityHashCode(it) }}",
            )
            if (sourceLabel == "LOCAL_TRACK") {
                VoiceVideoQualityDiag.onFirstFrame(lastW.get(), lastH.get(), lastRot.get())
            }
        }
        val now = android.os.SystemClock.elapsedRealtime()
        val last = lastLogMs.get()
        // Allows one log per second. compareAndSet lets only one concurrent caller take the slot.
        // lastLogMs starts at 0, so the first frame usually logs here as well.
        if (now - last >= 1_000L && lastLogMs.compareAndSet(last, now)) {
            VoiceVideoDiag.log(
                TAG_FRAME,
                "stage=$sourceLabel count=$n width=${lastW.get()} height=${lastH.get()} rotation=${lastRot.get()} trackHash=${t?.let { System.identityHashCode(it) }}",
            )
        }
    }

    private companion object {
        const val TAG_FRAME = "FRAME"
    }
}

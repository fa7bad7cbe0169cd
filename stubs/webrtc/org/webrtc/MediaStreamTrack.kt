// Stand-in for the org.webrtc library (io.getstream:stream-webrtc-android), whose native library is Android-only
// and does not load on this JVM; the camera, microphone and MediaProjection are devices it lacks as well. Only the
// members the app calls. Tracks and sources keep their state (enabled, volume, sinks); no audio or video passes
// through them.
package org.webrtc

import java.util.concurrent.CopyOnWriteArraySet

abstract class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
    enum class State { LIVE, ENDED }

    @Volatile private var enabled = true
    @Volatile private var state = State.LIVE

    fun id(): String {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        return id
    }

    fun kind(): String = kind
    fun enabled(): Boolean = enabled
    fun state(): State = state

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    @Volatile private var disposed = false

    open fun dispose() {
        disposed = true
        state = State.ENDED
    }

    internal fun mediaType(): MediaType = if (kind == "audio") MediaType.MEDIA_TYPE_AUDIO else MediaType.MEDIA_TYPE_VIDEO
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio") {
    @Volatile private var volume = 1.0

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = CopyOnWriteArraySet<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks += sink
    }

    fun removeSink(sink: VideoSink) {
        sinks -= sink
    }

    override fun dispose() {
        sinks.clear()
        super.dispose()
    }
}

class AudioSource internal constructor(internal val constraints: MediaConstraints) {
    fun dispose() {}
}

interface CapturerObserver

class VideoSource internal constructor(internal val isScreencast: Boolean) {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}

    fun dispose() {}
}

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class VideoFrame internal constructor(val buffer: Buffer, val rotation: Int) {
    interface Buffer {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer?
    }

    interface I420Buffer : Buffer {
        val dataY: java.nio.ByteBuffer
        val dataU: java.nio.ByteBuffer
        val dataV: java.nio.ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
        fun release()
    }

    fun retain() {}
    fun release() {}
}

object YuvHelper {
    /** Copies the Y plane and interleaves U and V after it (NV12). */
    @JvmStatic
    fun I420ToNV12(
        srcY: java.nio.ByteBuffer, srcStrideY: Int,
        srcU: java.nio.ByteBuffer, srcStrideU: Int,
        srcV: java.nio.ByteBuffer, srcStrideV: Int,
        dst: java.nio.ByteBuffer, width: Int, height: Int,
    ) {
        for (row in 0 until height) for (col in 0 until width) dst.put(srcY.get(row * srcStrideY + col))
        for (row in 0 until (height + 1) / 2) for (col in 0 until (width + 1) / 2) {
            dst.put(srcU.get(row * srcStrideU + col))
            dst.put(srcV.get(row * srcStrideV + col))
        }
    }
}

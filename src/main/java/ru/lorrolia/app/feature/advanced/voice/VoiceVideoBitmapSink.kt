/*
 * Receives WebRTC video frames and drops any that arrive sooner than minIntervalMs after the last
 * accepted one. It converts the rest to ARGB bitmaps and posts them to onBitmap on the main
 * looper. Conversion goes from I420 to NV12 via YuvHelper, then swaps the chroma bytes to get NV21
 * and decodes that in software. The received and pushed counters are atomic, so they can be read
 * from any thread.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.YuvHelper

/**
 * [VideoSink], отдающий кадры как [Bitmap] на главном потоке не чаще [minIntervalMs].
 * Кадр удерживается через [VideoFrame.retain]/[VideoFrame.release] на время чтения YUV.
 * Конвертация: I420 → NV12 через [YuvHelper], затем NV21 → Bitmap.
 */
internal class VoiceVideoBitmapSink(
    private val label: String,
    private val minIntervalMs: Long = 66L,
    private val onBitmap: (Bitmap) -> Unit
) : VideoSink {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lastPushMs = AtomicLong(0L)
    private val frameCount = AtomicLong(0L)
    private val renderedCount = AtomicLong(0L)

    fun framesReceived(): Long = frameCount.get()
    fun bitmapsPushed(): Long = renderedCount.get()

    override fun onFrame(frame: VideoFrame) {
        frameCount.incrementAndGet()
        val now = SystemClock.elapsedRealtime()
        val prev = lastPushMs.get()
        // The compare-and-set lets only one concurrent caller claim a time slot, and a losing
        // caller drops its frame. With the default 66 ms, at most about 15 bitmaps per second
        // pass.
        if (now - prev < minIntervalMs) return
        if (!lastPushMs.compareAndSet(prev, now)) return
        frame.retain()
        val bitmap = try {
            i420ToBitmap(frame)
        } finally {
            frame.release()
        } ?: return
        renderedCount.incrementAndGet()
        if (renderedCount.get() == 1L) {
            VoiceVideoDiag.log(
                "RENDERER",
                "first bitmap label=$label size=${bitmap.width}x${bitmap.height} frames=${frameCount.get()}"
            )
        }
        mainHandler.post { onBitmap(bitmap) }
    }

    companion object {
        fun i420ToBitmap(frame: VideoFrame): Bitmap? {
            // The I420 buffer from toI420 is released in the finally below, even on early return.
            val i420 = frame.buffer.toI420() ?: return null
            try {
                val width = i420.width
                val height = i420.height
                if (width <= 0 || height <= 0) return null
                // The NV12 size is the full Y plane plus interleaved chroma at half resolution,
                // rounded up. For 5x3 that is 15 + 3*2*2 = 27 bytes.
                val nv12Direct = ByteBuffer.allocateDirect(
                    width * height + ((width + 1) / 2) * ((height + 1) / 2) * 2
                )
                YuvHelper.I420ToNV12(
                    i420.dataY,
                    i420.strideY,
                    i420.dataU,
                    i420.strideU,
                    i420.dataV,
                    i420.strideV,
                    nv12Direct,
                    width,
                    height
                )
                nv12Direct.rewind()
                val nv12 = ByteArray(nv12Direct.remaining())
                nv12Direct.get(nv12)
                val nv21 = nv12ToNv21(nv12, width, height)
                return nv21ToBitmap(nv21, width, height)
            } finally {
                i420.release()
            }
        }

        private fun nv12ToNv21(nv12: ByteArray, width: Int, height: Int): ByteArray {
            val nv21 = nv12.copyOf()
            var i = width * height
            // Starting after the Y plane, each interleaved chroma pair is swapped, which turns
            // NV12 byte order into NV21 order.
            while (i + 1 < nv21.size) {
                val tmp = nv21[i]
                nv21[i] = nv21[i + 1]
                nv21[i + 1] = tmp
                i += 2
            }
            return nv21
        }

        private fun nv21ToBitmap(nv21: ByteArray, width: Int, height: Int): Bitmap {
            val pixels = IntArray(width * height)
            decodeNv21(nv21, width, height, pixels)
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        }

        private fun decodeNv21(nv21: ByteArray, width: Int, height: Int, out: IntArray) {
            var yIndex = 0
            val frameSize = width * height
            for (j in 0 until height) {
                // Each chroma row serves two pixel rows and holds one pair per two pixels, so its
                // byte width is the pixel width rounded up to even.
                var uvp = frameSize + (j shr 1) * ((width + 1) / 2 * 2)
                var u = 0
                var v = 0
                for (i in 0 until width) {
                    var y = (nv21[yIndex].toInt() and 0xff) - 16
                    if (y < 0) y = 0
                    // A new chroma pair is read on even columns and reused for the odd column that
                    // follows.
                    if ((i and 1) == 0) {
                        v = (nv21[uvp++].toInt() and 0xff) - 128
                        u = (nv21[uvp++].toInt() and 0xff) - 128
                    }
                    val y1192 = 1192 * y
                    var r = y1192 + 1634 * v
                    var g = y1192 - 833 * v - 400 * u
                    var b = y1192 + 2066 * u
                    // 262143 shifted right by 10 is 255, so clamping keeps each channel within one
                    // byte after the shift below.
                    r = r.coerceIn(0, 262143)
                    g = g.coerceIn(0, 262143)
                    b = b.coerceIn(0, 262143)
                    out[yIndex++] = (0xff shl 24) or
                        ((r shr 10 and 0xff) shl 16) or
                        ((g shr 10 and 0xff) shl 8) or
                        (b shr 10 and 0xff)
                }
            }
        }
    }
}

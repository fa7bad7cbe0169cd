/*
 * Turns audio into barCount bar heights in 0..1 for drawing a voice waveform. Float PCM goes
 * through fromPcmExact in one pass. A file is demuxed by MediaExtractor and decoded by MediaCodec,
 * cut into per-window peaks while decoding, and then resampled to barCount. A peak is the largest
 * absolute sample in a window, times gain, clamped to 1. Both paths finish in sanitizeWaveform,
 * and a decoding failure is replaced by zero bars first.
 */
package ru.lorrolia.app.data.voice

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class VoiceWaveformBuilder(
    private val barCount: Int = VoiceRecordingConstants.WAVEFORM_BARS,
    private val gain: Float = 2.2f,
) {
    /**
     * Live PCM and decoded files share the same bar count and gain, so both give the same scale.
     */
    fun buildFromPcmSamples(samples: FloatArray): List<Float> = fromPcmExact(
        samples = samples,
        bars = barCount,
        gain = gain,
    )

    fun buildFromFile(file: File): List<Float> {
        if (!file.exists() || file.length() <= 0L) return List(barCount) { 0f }
        return runCatching { decodePeaksStreaming(file) }
            .getOrElse { List(barCount) { 0f } }
            .let { sanitizeWaveform(it, barCount) }
    }

    private fun decodePeaksStreaming(file: File): List<Float> {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            val trackIndex = selectAudioTrack(extractor) ?: return List(barCount) { 0f }
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return List(barCount) { 0f }
            val channelCount =
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                } else {
                    1
                }
            val sampleRate =
                if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                } else {
                    44_100
                }
            val durationUs =
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    format.getLong(MediaFormat.KEY_DURATION)
                } else {
                    -1L
                }
            // The estimate sets the window size so that about barCount peaks come out. For
            // example, 3 s at 48000 Hz is 144000 samples, which gives windows of 2880 with 50
            // bars. With no duration, 60 seconds is assumed, and resamplePeaks stretches a shorter
            // clip's fewer peaks.
            val estimatedTotalSamples =
                when {
                    durationUs > 0L ->
                        ((durationUs / 1_000_000.0) * sampleRate).toLong().coerceAtLeast(1L)
                    else -> sampleRate * 60L
                }
            val windowSize = max(1, (estimatedTotalSamples / barCount).toInt())

            val codec = MediaCodec.createDecoderByType(mime)
            try {
                codec.configure(format, null, null, 0)
                codec.start()

                val peaks = ArrayList<Float>(barCount * 2)
                var windowMax = 0f
                var windowCount = 0
                // Tracks the running maximum of the current window, and each time windowSize
                // samples have been seen it emits one scaled, clamped peak and resets.
                fun pushSample(value: Float) {
                    if (value > windowMax) windowMax = value
                    windowCount++
                    if (windowCount >= windowSize) {
                        peaks.add((windowMax * gain).coerceIn(0f, 1f))
                        windowMax = 0f
                        windowCount = 0
                    }
                }

                val bufferInfo = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                // Each pass queues at most one compressed sample, then polls for one decoded
                // buffer, each with a 10 ms timeout. The loop ends only when the end-of-stream
                // flag comes out of the decoder.
                while (!outputDone) {
                    if (!inputDone) {
                        val inputIndex = codec.dequeueInputBuffer(10_000L)
                        if (inputIndex >= 0) {
                            val inputBuf: ByteBuffer = codec.getInputBuffer(inputIndex)!!
                            val sampleSize = extractor.readSampleData(inputBuf, 0)
                            // A negative size means the extractor has no samples left. An empty
                            // buffer flagged END_OF_STREAM is queued so the decoder can flush.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                )
                                inputDone = true
                            } else {
                                val pts = extractor.sampleTime
                                codec.queueInputBuffer(inputIndex, 0, sampleSize, pts, 0)
                                extractor.advance()
                            }
                        }
                    }

                    val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000L)
                    when {
                        outputIndex >= 0 -> {
                            val outBuf = codec.getOutputBuffer(outputIndex)
                            if (outBuf != null && bufferInfo.size > 0) {
                                outBuf.position(bufferInfo.offset)
                                outBuf.limit(bufferInfo.offset + bufferInfo.size)
                                // The output is read as 16-bit PCM in native byte order.
                                val shortBuf = outBuf.slice().order(ByteOrder.nativeOrder()).asShortBuffer()
                                val remaining = shortBuf.remaining()
                                val frameCount = remaining / channelCount
                                for (frame in 0 until frameCount) {
                                    // Samples are interleaved per frame, so frame * channelCount
                                    // is the index of that frame's first sample, and dividing by
                                    // 32768 maps it into -1..1.
                                    val base = frame * channelCount
                                    // Берём первый канал (mono/стерео не важно для огибающей).
                                    val s = shortBuf.get(base) / 32768f
                                    pushSample(kotlin.math.abs(s))
                                }
                            }
                            val eos = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            // Every output buffer goes back to the codec, including an empty one
                            // that only carries the end-of-stream flag.
                            codec.releaseOutputBuffer(outputIndex, false)
                            if (eos) outputDone = true
                        }
                    }
                }

                // A trailing partial window still becomes one last peak, so the end of the
                // recording is not dropped.
                if (windowCount > 0) {
                    peaks.add((windowMax * gain).coerceIn(0f, 1f))
                }

                return resamplePeaks(peaks, barCount)
            } finally {
                runCatching { codec.stop() }
                runCatching { codec.release() }
            }
        } finally {
            runCatching { extractor.release() }
        }
    }

    /**
     * Each bar takes the maximum over a proportional slice of the peaks. With 10 peaks and 4 bars,
     * the slices are 0..1, 2..4, 5..6 and 7..9. A slice is widened to at least one element, so 2
     * peaks over 4 bars read indices 0, 0, 1, 1.
     */
    private fun resamplePeaks(peaks: List<Float>, target: Int): List<Float> {
        if (peaks.isEmpty()) return List(target) { 0f }
        if (peaks.size == target) return peaks.map { it.coerceIn(0f, 1f) }
        val out = ArrayList<Float>(target)
        for (i in 0 until target) {
            val from = (peaks.size * i / target)
            val to = (peaks.size * (i + 1) / target).coerceAtLeast(from + 1).coerceAtMost(peaks.size)
            var m = 0f
            for (j in from until to) if (peaks[j] > m) m = peaks[j]
            out.add(m.coerceIn(0f, 1f))
        }
        return out
    }

    private fun selectAudioTrack(extractor: MediaExtractor): Int? {
        for (i in 0 until extractor.trackCount) {
            val fmt = extractor.getTrackFormat(i)
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("audio/")) return i
        }
        return null
    }

    companion object {
        /** PCM → waveform. */
        fun fromPcmExact(
            samples: FloatArray,
            bars: Int = VoiceRecordingConstants.WAVEFORM_BARS,
            gain: Float = 2.2f,
        ): List<Float> {
            if (samples.isEmpty()) return List(bars) { 0f }
            // The window is the floor of samples per bar, but at least 1. With 10 samples and 4
            // bars the window is 2, so indices 8 and 9 are never read. With 3 samples and 4 bars
            // the window is 1, and the fourth bar falls past the end and stays 0.
            val window = max(1, floor(samples.size.toDouble() / bars).toInt())
            val peaks = ArrayList<Float>(bars)
            for (i in 0 until bars) {
                val start = i * window
                if (start >= samples.size) {
                    peaks.add(0f)
                    continue
                }
                val end = min(samples.size, start + window)
                var m = 0f
                for (j in start until end) {
                    val v = abs(samples[j])
                    if (v > m) m = v
                }
                // With the default gain of 2.2, a peak of 0.3 becomes 0.66, and 0.5 gives 1.1,
                // which is clamped to 1.
                peaks.add((m * gain).coerceIn(0f, 1f))
            }
            return sanitizeWaveform(peaks, bars)
        }
    }
}

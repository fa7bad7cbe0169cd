/*
 * Turns WebRTC captured microphone buffers into level readings and passes them to registered
 * listeners. samplesCallback() supplies the callback to hand to the audio device module. For each
 * buffer it bumps a shared invocation counter and skips the work when no listener is registered or
 * the buffer is null or empty. Otherwise it logs the format once, computes RMS and peak via
 * computeRmsPeak, and delivers a VoiceCaptureLevel to each listener. computeRmsPeak picks a
 * decoder from the AudioFormat encoding and treats anything other than 8-bit or float as 16-bit
 * PCM. The listener list, counter and log flag live in this singleton, so every callback it
 * creates shares them.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.media.AudioFormat
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.webrtc.audio.JavaAudioDeviceModule

import ru.lorrolia.app.core.debug.VoiceTopicDiag

/**
 * Предоставляет [JavaAudioDeviceModule.SamplesReadyCallback] и считает RMS/peak.
 * Колбэк вызывается на WebRTC audio thread — не блокировать.
 */
object VoiceCaptureLevelBus {
    interface Listener {
        fun onLevel(level: VoiceCaptureLevel)
    }

    /**
     * Copy-on-write, so the audio thread can iterate while other threads add or remove listeners
     * without locking; addIfAbsent keeps each listener registered once.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * Incremented before any early return in the callback, so it also counts buffers dropped for
     * having no listeners or no data.
     */
    private val callbackInvocations = AtomicInteger(0)
    /**
     * Flipped by the first buffer that reaches the format log and never reset here, so the
     * metadata line is logged once per process.
     */
    private val metaLogged = AtomicBoolean(false)

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun listenerCount(): Int = listeners.size

    fun callbackInvocationCount(): Int = callbackInvocations.get()

    fun samplesCallback(): JavaAudioDeviceModule.SamplesReadyCallback =
        JavaAudioDeviceModule.SamplesReadyCallback { samples: JavaAudioDeviceModule.AudioSamples ->
            callbackInvocations.incrementAndGet()
            if (listeners.isEmpty()) return@SamplesReadyCallback
            val data = samples.data ?: return@SamplesReadyCallback
            if (data.isEmpty()) return@SamplesReadyCallback
            val sampleRate = samples.sampleRate
            // Clamped to at least 1 for reporting only; levels are computed over the interleaved
            // samples of all channels together.
            val channelCount = samples.channelCount.coerceAtLeast(1)
            val audioFormat = samples.audioFormat
            if (metaLogged.compareAndSet(false, true)) {
                VoiceTopicDiag.log(
                    "ADV_VOICE_AUDIO_SAMPLE_CALLBACK",
                    "sampleRate=$sampleRate channels=$channelCount format=$audioFormat " +
                        "bytes=${data.size} invocations=${callbackInvocations.get()}",
                )
            }
            val (rms, peak) = computeRmsPeak(data, audioFormat)
            val level = VoiceCaptureLevel(
                rms = rms,
                peak = peak,
                sampleRate = sampleRate,
                channelCount = channelCount,
                audioFormat = audioFormat,
                bytes = data.size,
            )
            // runCatching discards a listener's exception, so the remaining listeners still
            // receive the level and the audio thread keeps running.
            listeners.forEach { listener ->
                runCatching { listener.onLevel(level) }
            }
        }

    /** RMS, нормализованный 0..1, для 16-bit PCM. */
    fun computePcm16Rms(pcm: ByteArray): Double = computePcm16(pcm).first

    /**
     * Empty input yields 0 to 0. For a 16-bit buffer holding the samples 0.5 and -0.5, rms is
     * sqrt((0.25+0.25)/2) = 0.5 and peak is 0.5.
     */
    fun computeRmsPeak(pcm: ByteArray, audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT): Pair<Double, Double> {
        if (pcm.isEmpty()) return 0.0 to 0.0
        return when (audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> computePcm8(pcm)
            AudioFormat.ENCODING_PCM_FLOAT -> computePcmFloat(pcm)
            else -> computePcm16(pcm)
        }
    }

    private fun computePcm16(pcm: ByteArray): Pair<Double, Double> {
        if (pcm.size < 2) return 0.0 to 0.0
        var sumSquares = 0.0
        var peak = 0.0
        var sampleCount = 0
        var index = 0
        // Steps over little-endian byte pairs and ignores an odd trailing byte, so 5 bytes give 2
        // samples. The bytes 0x00,0x80 decode to -32768, which normalizes to -1.0, and 0xFF,0x7F
        // give 32767, about 0.99997.
        while (index + 1 < pcm.size) {
            val low = pcm[index].toInt() and 0xff
            val high = pcm[index + 1].toInt()
            val sample = (high shl 8) or low
            val signed = sample.toShort().toInt()
            val normalized = signed / 32768.0
            val abs = kotlin.math.abs(normalized)
            if (abs > peak) peak = abs
            sumSquares += normalized * normalized
            sampleCount++
            index += 2
        }
        if (sampleCount == 0) return 0.0 to 0.0
        return kotlin.math.sqrt(sumSquares / sampleCount) to peak
    }

    private fun computePcm8(pcm: ByteArray): Pair<Double, Double> {
        var sumSquares = 0.0
        var peak = 0.0
        for (index in pcm.indices) {
            // Unsigned offset-binary: 0x80 is silence, 0x00 maps to -1.0 and 0xFF to about 0.992.
            val sample = (pcm[index].toInt() and 0xff) - 128
            val normalized = sample / 128.0
            val abs = kotlin.math.abs(normalized)
            if (abs > peak) peak = abs
            sumSquares += normalized * normalized
        }
        if (pcm.isEmpty()) return 0.0 to 0.0
        return kotlin.math.sqrt(sumSquares / pcm.size) to peak
    }

    private fun computePcmFloat(pcm: ByteArray): Pair<Double, Double> {
        if (pcm.size < 4) return 0.0 to 0.0
        var sumSquares = 0.0
        var peak = 0.0
        var sampleCount = 0
        var index = 0
        // Reads little-endian IEEE floats 4 bytes at a time and drops 1 to 3 leftover bytes.
        // Samples are not clamped, so rms and peak can exceed 1.
        while (index + 3 < pcm.size) {
            val bits =
                (pcm[index].toInt() and 0xff) or
                    ((pcm[index + 1].toInt() and 0xff) shl 8) or
                    ((pcm[index + 2].toInt() and 0xff) shl 16) or
                    ((pcm[index + 3].toInt() and 0xff) shl 24)
            val sample = java.lang.Float.intBitsToFloat(bits).toDouble()
            val abs = kotlin.math.abs(sample)
            if (abs > peak) peak = abs
            sumSquares += sample * sample
            sampleCount++
            index += 4
        }
        if (sampleCount == 0) return 0.0 to 0.0
        return kotlin.math.sqrt(sumSquares / sampleCount) to peak.coerceAtLeast(0.0)
    }
}

/*
 * Carries the measured traits of a probed voice audio file.
 */
package ru.lorrolia.app.data.voice

data class VoiceAudioProbeResult(
    val fileSizeBytes: Long,
    val hasAudioTrack: Boolean,
    val decodeOk: Boolean,
    val sampleCount: Long,
    val peak: Float,
    val rms: Float,
) {
    /**
     * True only if decoding succeeded, any samples exist and peak exceeds 0.0005; rms plays no
     * part.
     */
    val hasSignal: Boolean get() = decodeOk && sampleCount > 0L && peak > 0.0005f

    override fun toString(): String =
        "VoiceAudioProbeResult(size=$fileSizeBytes, track=$hasAudioTrack, decode=$decodeOk, " +
            "n=$sampleCount, peak=$peak, rms=$rms)"
}

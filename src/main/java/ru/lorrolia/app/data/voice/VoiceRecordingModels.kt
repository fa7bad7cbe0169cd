/*
 * Normalises waveforms, formats durations as m:ss, and writes a recording's duration into its
 * upload file name and reads it back.
 */
package ru.lorrolia.app.data.voice

private val VOICE_NAME_DURATION_RE =
    Regex("^lorrolia-voice-(\\d+)\\.[a-z0-9]+$", RegexOption.IGNORE_CASE)

/**
 * Returns exactly bars values: missing or non-finite entries become 0, the rest are clamped to
 * 0..1.
 */
fun sanitizeWaveform(raw: List<Float>, bars: Int = VoiceRecordingConstants.WAVEFORM_BARS): List<Float> =
    List(bars) { i ->
        val v = raw.getOrNull(i)
        if (v == null || !v.isFinite()) 0f else v.coerceIn(0f, 1f)
    }

fun formatVoiceDuration(ms: Long): String {
    // Negatives count as zero; 65,999 ms gives "1:05".
    val totalSec = (ms.coerceAtLeast(0) / 1000).toInt()
    val m = totalSec / 60
    val s = totalSec % 60
    return "$m:${s.toString().padStart(2, '0')}"
}

/** Длительность из имени файла вида `lorrolia-voice-12345.m4a`. */
fun parseVoiceDurationMsFromFileName(name: String?): Long? {
    val base = name?.trim().orEmpty()
    if (base.isEmpty()) return null
    // Either slash style is stripped first, so full paths also match.
    val short = base.substringAfterLast('/').substringAfterLast('\\')
    val match = VOICE_NAME_DURATION_RE.matchEntire(short) ?: return null
    val ms = match.groupValues.getOrNull(1)?.toLongOrNull() ?: return null
    // Zero or overflowing digits give null.
    return ms.takeIf { it > 0L }
}

fun voiceUploadFileName(durationMs: Long): String =
    "lorrolia-voice-${durationMs.coerceAtLeast(0)}.${VoiceRecordingConstants.EXTENSION}"

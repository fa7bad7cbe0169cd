/*
 * Stateless helpers that swap frame dimensions for quarter-turn rotations and turn two
 * byte-counter samples into an average bitrate.
 */
package ru.lorrolia.app.feature.advanced.voice

/** Чистые вычисления для диагностики качества видео. */
internal object VoiceVideoQualityMath {
    data class DisplaySize(
        val width: Int,
        val height: Int,
    )

    fun displaySize(
        rawWidth: Int,
        rawHeight: Int,
        rotation: Int,
    ): DisplaySize {
        /**
         * Maps any rotation, including a negative one, into 0..359, so -90 becomes 270 and still
         * triggers the swap.
         */
        val r = ((rotation % 360) + 360) % 360
        return if (r == 90 || r == 270) {
            DisplaySize(rawHeight, rawWidth)
        } else {
            DisplaySize(rawWidth, rawHeight)
        }
    }

    /** Средний битрейт (кбит/с) между двумя выборками счётчика байтов. */
    fun bitrateKbps(
        previousBytes: Long?,
        previousTimeMs: Long?,
        currentBytes: Long,
        currentTimeMs: Long,
    ): Long? {
        if (previousBytes == null || previousTimeMs == null) return null
        val dtMs = currentTimeMs - previousTimeMs
        if (dtMs <= 0) return null
        val deltaBytes = currentBytes - previousBytes
        if (deltaBytes < 0) return null
        // Bytes times 8 divided by milliseconds gives kbit/s: 250000 bytes over 2000 ms yields
        // 1000.
        return deltaBytes * 8L / dtMs
    }
}

/*
 * Turns a stream of microphone RMS and peak levels into a speaking flag and reports each change
 * through onSpeakingChanged. The noise floor adapts only during silence, and the start and sustain
 * thresholds are derived from it on every level. Muting and reset force the flag off. Every field
 * is volatile, so readers on other threads see the latest values.
 */
package ru.lorrolia.app.feature.advanced.voice

/**
 * Порог и гистерезис входа в SPEAKING с адаптивным уровнем фонового шума.
 */
internal class VoiceSpeakingDetector(
    private val minSpeakOn: Double = DEFAULT_MIN_SPEAK_ON,
    private val holdMs: Long = SPEAKING_HOLD_MS,
    private val onSpeakingChanged: (Boolean) -> Unit
) {
    @Volatile private var lastLevel = 0.0
    @Volatile private var lastPeak = 0.0
    @Volatile private var lastVoiceAtMs = 0L
    @Volatile private var muted = false
    @Volatile private var speaking = false
    @Volatile private var noiseFloor = INITIAL_NOISE_FLOOR
    @Volatile private var lastSpeakOn = minSpeakOn

    fun setMuted(value: Boolean) {
        muted = value
        if (value) forceSpeaking(false)
    }

    fun isSpeaking(): Boolean = speaking

    fun lastLevel(): Double = lastLevel

    fun lastPeak(): Double = lastPeak

    fun currentSpeakOnThreshold(): Double = lastSpeakOn

    fun noiseFloor(): Double = noiseFloor

    fun onLevel(rms: Double, peak: Double = rms, nowMs: Long = System.currentTimeMillis()) {
        val level = rms.coerceIn(0.0, 1.0)
        val peakLevel = peak.coerceIn(0.0, 1.0)
        lastLevel = level
        lastPeak = peakLevel
        if (muted) {
            if (speaking) forceSpeaking(false)
            return
        }
        // The floor learns only from quiet input, meaning input below 1.8 times the floor while
        // not speaking. Example: floor 0.004 and level 0.002 give 0.004*0.94 + 0.002*0.06 =
        // 0.00388, which is then kept within 0.0005..0.04.
        if (!speaking && level < noiseFloor * 1.8) {
            noiseFloor = noiseFloor * 0.94 + level * 0.06
            noiseFloor = noiseFloor.coerceAtLeast(0.0005)
            noiseFloor = noiseFloor.coerceAtMost(0.04)
        }
        // With the default minimum 0.012 and floor 0.004, start is max(0.012, 0.0168) = 0.0168 and
        // sustain is max(0.0066, 0.0088) = 0.0088.
        val dynamicSpeakOn = maxOf(
            minSpeakOn,
            noiseFloor * 3.2 + 0.004
        )
        val dynamicSustain = maxOf(
            minSpeakOn * 0.55,
            noiseFloor * 1.7 + 0.002
        )
        lastSpeakOn = dynamicSpeakOn
        val belowSustain = level <= dynamicSustain && peakLevel <= dynamicSustain * 2.2
        // Короткий пик речи может не дотянуть до RMS-порога, но по peak речь уже слышна.
        val softPeakOn = peakLevel >= dynamicSpeakOn * 2.2
        val strongEnoughToStart =
            level >= dynamicSpeakOn || softPeakOn
        if (strongEnoughToStart) {
            lastVoiceAtMs = nowMs
            if (!speaking) {
                speaking = true
                onSpeakingChanged(true)
            }
        } else if (speaking && belowSustain && (nowMs - lastVoiceAtMs) >= holdMs) {
            speaking = false
            onSpeakingChanged(false)
        }
    }

    fun reset() {
        val wasSpeaking = speaking
        speaking = false
        lastVoiceAtMs = 0L
        lastLevel = 0.0
        lastPeak = 0.0
        noiseFloor = INITIAL_NOISE_FLOOR
        lastSpeakOn = minSpeakOn
        muted = false
        if (wasSpeaking) {
            onSpeakingChanged(false)
        }
    }

    private fun forceSpeaking(value: Boolean) {
        if (speaking == value) return
        speaking = value
        // Refreshing lastVoiceAtMs when forced on restarts the hold period.
        if (value) lastVoiceAtMs = System.currentTimeMillis()
        onSpeakingChanged(value)
    }

    companion object {
        const val LEGACY_WEB_DOMAIN_THRESHOLD = 0.04
        const val DEFAULT_MIN_SPEAK_ON = 0.012
        const val INITIAL_NOISE_FLOOR = 0.004
        const val SPEAKING_HOLD_MS = 280L
    }
}

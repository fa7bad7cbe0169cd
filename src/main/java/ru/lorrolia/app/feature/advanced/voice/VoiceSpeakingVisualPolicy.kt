package ru.lorrolia.app.feature.advanced.voice

/** Решение UI-класса участника по слою голосовой комнаты. */
internal object VoiceSpeakingVisualPolicy {
    /**
     * Mute имеет приоритет над speaking.
     */
    fun resolve(speaking: Boolean, muted: Boolean): VoiceParticipantVisualState = when {
        // Checked first, so a muted participant still detected as speaking shows Muted.
        muted -> VoiceParticipantVisualState.Muted
        speaking -> VoiceParticipantVisualState.Speaking
        else -> VoiceParticipantVisualState.Idle
    }
}

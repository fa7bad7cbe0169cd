/*
 * Sealed set of voice composer phases: Recording and Locked carry elapsed milliseconds, Preview
 * carries a duration, and Error carries a message.
 */
package ru.lorrolia.app.feature.groupchat

sealed interface GroupVoiceComposerPhase {
    data object Idle : GroupVoiceComposerPhase
    data class Recording(val elapsedMs: Long) : GroupVoiceComposerPhase
    data class Locked(val elapsedMs: Long) : GroupVoiceComposerPhase
    data class Preview(val durationMs: Long) : GroupVoiceComposerPhase
    data class Error(val message: String) : GroupVoiceComposerPhase
}

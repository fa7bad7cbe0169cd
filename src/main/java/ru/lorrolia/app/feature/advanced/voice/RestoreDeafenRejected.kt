/*
 * Puts the session back into deafened and muted state after a rejected request, restoring
 * mutedBeforeDeafen from micBack, then shows the error.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.sync.withLock

import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult

internal suspend fun AdvancedVoiceSessionManager.restoreDeafenRejected(
    result: VoiceSimpleAckResult,
    micBack: Boolean,
) {
    mutex.withLock {
        mutedBeforeDeafen = micBack
        applyDeafenLocked(true)
        applyLocalMuteLocked(true)
    }
    showNotice((result as VoiceSimpleAckResult.Rejected).error)
}

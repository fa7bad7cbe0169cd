package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.sync.withLock
import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult

/**
 * Forces local mute on; result must be Rejected or the cast throws.
 */
internal suspend fun AdvancedVoiceSessionManager.applyMuteRejected(result: VoiceSimpleAckResult) {
    // A rejected mute change leaves the local mic muted.
    mutex.withLock { applyLocalMuteLocked(true) }
    // The cast throws ClassCastException unless result is Rejected.
    showNotice((result as VoiceSimpleAckResult.Rejected).error)
}

package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.sync.withLock
import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult

/**
 * Forces local mute on; result must be Rejected or the cast throws.
 */
private suspend fun AdvancedVoiceSessionManager.applyMuteRejected(result: VoiceSimpleAckResult) {
    mutex.withLock { applyLocalMuteLocked(true) }
    showNotice((result as VoiceSimpleAckResult.Rejected).error)
}

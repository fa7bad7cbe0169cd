/*
 * Forces local mute back on under the mutex after a rejected mute acknowledgement, then shows its
 * error.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.sync.withLock

import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult

private suspend fun AdvancedVoiceSessionManager.applyMuteRejected(
    muteResult: VoiceSimpleAckResult,
) {
    mutex.withLock { applyLocalMuteLocked(true) }
    // Only a Rejected result may be passed; any other subtype throws ClassCastException here.
    showNotice((muteResult as VoiceSimpleAckResult.Rejected).error)
}

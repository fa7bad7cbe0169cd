/*
 * Waits 1600 ms, then calls schedulePeerDisconnectGrace for the given uid.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.delay

internal suspend fun AdvancedVoiceSessionManager.rescheduleAfterDelay(uid: String) {
    delay(1600)
    schedulePeerDisconnectGrace(uid)
}

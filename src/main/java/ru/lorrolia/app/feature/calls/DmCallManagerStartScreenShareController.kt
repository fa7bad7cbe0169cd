package ru.lorrolia.app.feature.calls

import kotlinx.coroutines.sync.withLock

internal suspend fun DmCallManager.startScreenShare() {
    mutex.withLock {
        // With no peer this stop is skipped, but announce and offer still run under the mutex.
        peer?.let { stopScreenLocked(it) }
        announceVideoLocked()
        sendOfferLocked()
    }
}

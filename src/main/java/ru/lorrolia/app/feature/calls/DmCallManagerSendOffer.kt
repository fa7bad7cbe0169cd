package ru.lorrolia.app.feature.calls

import kotlinx.coroutines.sync.withLock

internal suspend fun sendOfferWithMutex(manager: DmCallManager) {
    // Shares the event mutex, so sending never overlaps event handling.
    manager.mutex.withLock { manager.sendOfferLocked() }
}

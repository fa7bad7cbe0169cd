package ru.lorrolia.app.feature.calls

import kotlinx.coroutines.sync.withLock

internal suspend fun reportMediaConnected(manager: DmCallManager) {
    // Uses the same mutex as event handling, so it never overlaps an event.
    manager.mutex.withLock { manager.reportMediaConnectedLocked() }
}

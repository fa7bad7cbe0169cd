package ru.lorrolia.app.feature.calls

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import ru.lorrolia.app.core.network.str

internal suspend fun finishAcceptedCall(manager: DmCallManager, ack: JSONObject?) {
    manager.mutex.withLock {
        // When the ack is null, or str yields null, the fixed text is used.
        manager.finishLocked(ack?.let { str(it, "message") } ?: "Звонок уже завершён")
    }
}

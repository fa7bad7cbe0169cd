package ru.lorrolia.app.feature.calls

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import ru.lorrolia.app.core.network.str

internal suspend fun DmCallManager.startAck(ack: JSONObject?) {
    mutex.withLock {
        if (ack?.optBoolean("ok") == true) {
            callSessionId = ack.str("callSessionId")
            // Takes dialogId from the nested data object first, then from the top level.
            dialogId = ack.optJSONObject("data")?.str("dialogId") ?: ack.str("dialogId")
        } else {
            // A null ack or one without ok true ends the call, with message, then error, then
            // fixed text.
            finishLocked(ack?.str("message") ?: ack?.str("error") ?: "Не удалось начать звонок")
        }
    }
}

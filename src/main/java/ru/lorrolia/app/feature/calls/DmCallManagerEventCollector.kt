package ru.lorrolia.app.feature.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Each event is handled under the manager's mutex, so events never interleave with other locked
 * manager calls.
 */
internal class DmCallManagerEventCollector(
    private val scope: CoroutineScope,
    private val manager: DmCallManager,
) : FlowCollector<Pair<String, JSONObject>> {

    // Failures while handling an event are swallowed so the collection keeps running.
    override suspend fun emit(value: Pair<String, JSONObject>) {
        runCatching {
            manager.mutex.withLock { manager.onEvent(value.first, value.second) }
        }
    }
}

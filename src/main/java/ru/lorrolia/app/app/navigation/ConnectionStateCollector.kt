/*
 * Turns a stream of realtime connection states into quiet dialog refreshes, using a shared flag so
 * a refresh fires only when Connected follows a non-Connected state.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import ru.lorrolia.app.data.realtime.RealtimeConnectionState
import ru.lorrolia.app.feature.dialogs.DialogsViewModel

internal class ConnectionStateCollector(
    private val wasDown: Ref.BooleanRef,
    private val dialogsViewModel: DialogsViewModel,
) : FlowCollector<RealtimeConnectionState> {
    // Refreshes the dialogs once the connection comes back after being down.
    override suspend fun emit(value: RealtimeConnectionState) {
        if (value == RealtimeConnectionState.Connected) {
            if (wasDown.element) {
                dialogsViewModel.refreshQuietly()
            }
            // Clearing the flag here means a second Connected in a row triggers no further
            // refresh.
            wasDown.element = false
        } else {
            wasDown.element = true
        }
    }
}

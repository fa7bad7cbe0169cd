/*
 * Starts watching realtime connection changes and hands each state to ConnectionStateCollector,
 * which decides when dialogs reload.
 */
package ru.lorrolia.app.app.navigation

import kotlin.jvm.internal.Ref
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.feature.dialogs.DialogsViewModel

internal class ConnectionStateWatcher(
    private val app: LorroliaApplication,
    private val dialogsViewModel: DialogsViewModel,
) {
    suspend fun run() {
        // The flag starts false, so an initial Connected does not refresh.
        val wasDown = Ref.BooleanRef()
        // Returns without collecting if reading the client throws or no state flow is available.
        val connState = runCatching { app.realtimeClient }.getOrNull()?.connectionState ?: return
        connState.collect(ConnectionStateCollector(wasDown, dialogsViewModel))
    }
}

/*
 * Records the startup timing mark for reaching the dialogs screen each time it runs.
 */
package ru.lorrolia.app.app.navigation

import ru.lorrolia.app.core.debug.LorroliaStartupTiming

internal class DialogsScreenTimingLogger {
    suspend fun run() {
        LorroliaStartupTiming.log("time_to_dialogs_screen_ms")
    }
}

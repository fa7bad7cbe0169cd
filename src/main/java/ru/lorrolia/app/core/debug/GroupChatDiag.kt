/*
 * Group chat diagnostics entry point; snapshot passes its detail to log under the GC_SNAPSHOT
 * event.
 */
package ru.lorrolia.app.core.debug

/**
 * Диагностика группового чата (тег `LorroliaGC`).
 */
object GroupChatDiag {
    private const val TAG = "LorroliaGC"

    fun log(event: String, detail: String = "") {}

    fun snapshot(detail: String) {
        log("GC_SNAPSHOT", detail)
    }
}

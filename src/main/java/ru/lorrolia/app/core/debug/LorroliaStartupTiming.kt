/*
 * Times a plain or suspending block with System.nanoTime in debug builds and passes the elapsed
 * milliseconds to logDuration, while release builds just run the block. The logging functions have
 * Unit bodies, so nothing is recorded.
 */
package ru.lorrolia.app.core.debug

import ru.lorrolia.app.BuildConfig

/**
 * Startup timing diagnostics.
 * Disabled in release builds.
 */
object LorroliaStartupTiming {
    private const val TAG = "LorroliaStartupTiming"
    @Volatile
    private var appMarkNanos: Long = -1L

    fun markAppStart() = Unit

    fun log(event: String) = Unit

    fun logDuration(event: String, durationMs: Long, status: String? = null) = Unit

    inline fun <T> measure(event: String, block: () -> T): T {
        if (!BuildConfig.DEBUG) {
            return block()
        }
        val startNanos = System.nanoTime()
        return try {
            block()
        } finally {
            // Integer division truncates, so 1,999,999 ns reports 1 ms; finally runs even when
            // block throws.
            val durationMs = (System.nanoTime() - startNanos) / 1_000_000
            logDuration(event, durationMs)
        }
    }

    suspend inline fun <T> measureSuspend(event: String, block: suspend () -> T): T {
        if (!BuildConfig.DEBUG) {
            return block()
        }
        val startNanos = System.nanoTime()
        var status = "ok"
        return try {
            block()
        } catch (t: Throwable) {
            // Set before rethrowing so the finally report says failed.
            status = "failed"
            throw t
        } finally {
            val durationMs = (System.nanoTime() - startNanos) / 1_000_000
            logDuration(event, durationMs, status)
        }
    }
}

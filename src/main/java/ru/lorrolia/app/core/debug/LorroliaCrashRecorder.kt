package ru.lorrolia.app.core.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.lorrolia.app.BuildConfig

/**
 * Records uncaught crashes into a single plain-text report inside
 * filesDir/diagnostics, together with device metadata and the tail of
 * recent camera events. The report can be read, copied to the clipboard
 * or deleted from inside the app.
 */
public object LorroliaCrashRecorder {
    private const val TAG: String = "LORROLIA_CRASH"
    private const val DIR: String = "diagnostics"
    private const val FILE: String = "last_crash.txt"
    private const val RING_MAX: Int = 48
    private val cameraRing: java.util.concurrent.ConcurrentLinkedDeque<String> =
        java.util.concurrent.ConcurrentLinkedDeque()

    @Volatile
    private var installed: Boolean = false

    /**
     * Installs a process-wide default uncaught-exception handler that
     * persists a report before delegating to the previous default handler.
     * Idempotent.
     */
    public fun install(appContext: Context) {
        // Only the first call installs the handler; later calls return without chaining a second
        // one.
        if (installed) return
        installed = true
        // The application context is captured because the handler lives for the whole process and
        // should not hold the caller's context.
        val app = appContext.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A failed report write is caught and logged so that the previous handler still runs and
        // the normal crash handling proceeds.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { writeCrashReport(app, thread, throwable) }
                .onFailure { Log.e(TAG, "failed to persist crash report", it) }
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                Log.e(TAG, "fatal on ${thread.name}", throwable)
            }
        }
        Log.d(TAG, "uncaught exception recorder installed")
    }

    /**
     * Ring buffer of recent camera events, keeping only the last RING_MAX
     * entries. The crash report ships them as a final section.
     */
    public fun recordCameraEvent(event: String) {
        val line = "${nowIso()} $event"
        cameraRing.addLast(line)
        // Trims from the oldest end, so after this call at most RING_MAX entries remain and the
        // newest events are kept.
        while (cameraRing.size > RING_MAX) cameraRing.pollFirst()
    }

    public fun cameraEventsSnapshot(): List<String> = cameraRing.toList()

    public fun clearCameraEvents() {
        cameraRing.clear()
    }

    public fun reportFile(context: Context): File {
        val dir = File(context.applicationContext.filesDir, DIR).apply { mkdirs() }
        return File(dir, FILE)
    }

    public fun hasLastCrash(context: Context): Boolean {
        val f = reportFile(context)
        // An empty file counts as no crash.
        return f.isFile && f.length() > 0L
    }

    public fun readLastCrash(context: Context): String? {
        val f = reportFile(context)
        return if (f.isFile && f.length() > 0L) runCatching { f.readText() }.getOrNull() else null
    }

    public fun deleteLastCrash(context: Context): Boolean {
        val f = reportFile(context)
        // Returns true when there was no file to delete.
        return !f.exists() || f.delete()
    }

    /**
     * Copies the stored report to the system clipboard as plain text.
     * Returns false if there is no report or no clipboard service.
     */
    public fun copyLastCrashToClipboard(context: Context): Boolean {
        val text = readLastCrash(context) ?: return false
        val mgr = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return false
        mgr.setPrimaryClip(ClipData.newPlainText("LORROLIA crash report", text))
        return true
    }

    private fun writeCrashReport(
        context: Context,
        thread: Thread,
        throwable: Throwable,
    ) {
        // The printed trace also contains the exception message, so it is sanitized as a whole.
        val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
        val sanitizedStack = sanitize(stack)
        // An empty ring is written as "(none)" so that the section is never blank.
        val events = cameraEventsSnapshot().joinToString("\n").ifBlank { "(none)" }
        val report = buildString {
            appendLine("=== LORROLIA LAST CRASH REPORT ===")
            appendLine("timestamp=${nowIso()}")
            appendLine("versionName=1.16")
            appendLine("versionCode=17")
            appendLine("buildType=${if (BuildConfig.DEBUG) "debug" else "release"}")
            appendLine("androidVersion=${Build.VERSION.RELEASE}")
            appendLine("sdk=${Build.VERSION.SDK_INT}")
            appendLine("manufacturer=${Build.MANUFACTURER}")
            appendLine("model=${Build.MODEL}")
            appendLine("thread=${thread.name}")
            appendLine("exception=${throwable.javaClass.name}")
            appendLine("message=${sanitize(throwable.message.orEmpty())}")
            appendLine("--- stacktrace ---")
            appendLine(sanitizedStack)
            appendLine("--- camera_events_ring ---")
            appendLine(events)
            appendLine("=== END ===")
        }
        val file = reportFile(context)
        // Overwrites any earlier report, so only the latest crash is kept.
        file.writeText(report)
        Log.e(TAG, "crash report written path=${file.absolutePath} bytes=${file.length()}")
    }

    /**
     * Best-effort scrubbing of values that commonly carry credentials in a
     * stack trace: authorization values, tokens, cookies, passwords, TURN
     * URLs and ICE credentials. This is not a privacy guarantee.
     */
    public fun sanitize(input: String): String {
        var out = input
        val rules = listOf(
            Regex("(?i)(authorization|bearer|token|cookie|password|secret|credential)[=:\\s]+[^\\s,;]+"),
            Regex("(?i)(turn):.*?[@\\s]"),
            Regex("(?i)(ice-pwd|ice-ufrag)[=:\\s]+\\S+"),
        )
        // Each match becomes group 1 plus "=***", so the key stays and the value is masked:
        // "token: abc123" becomes "token=***", and "turn:user@host" becomes "turn=***host".
        rules.forEach { out = it.replace(out, "$1=***") }
        return out
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date())
}

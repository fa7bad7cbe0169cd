package ru.lorrolia.app.feature.dialogs

import android.util.Log
import ru.lorrolia.app.LorroliaApplication

/** Breadcrumbs of the app's runtime (view model creation and the like), written to logcat. */
internal object AppRuntimeAuditLog {
    private const val TAG = "AppRuntimeAudit"

    fun breadcrumb(message: String) {
        Log.d(TAG, message)
    }
}

/** Records steps of the dialogs sync (what happened and why) to logcat. */
internal object SyncDiagnosticsRecorder {
    private const val TAG = "SyncDiagnostics"

    fun record(event: String, detail: String) {
        Log.d(TAG, "$event: $detail")
    }
}

/** The application's sync diagnostics recorder; one instance for the process. */
internal val LorroliaApplication.syncDiagnosticsRecorder: SyncDiagnosticsRecorder
    get() = SyncDiagnosticsRecorder

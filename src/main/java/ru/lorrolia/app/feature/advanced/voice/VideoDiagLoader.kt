/*
 * Loads video diagnostics text into Compose state, replacing it with an error message if
 * collection throws.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Suppress("EmptyFunctionBlock")
internal class VideoDiagLoader(
    private val collectVideoDiag: suspend () -> String,
    private val videoDiagText: MutableState<String>,
) {
    suspend fun CoroutineScope.load() {
        videoDiagText.value =
            try {
                // Any Throwable is caught and shown as text instead of propagating.
                collectVideoDiag()
            } catch (e: Throwable) {
                "diag error: ${e.message}"
            }
    }
}

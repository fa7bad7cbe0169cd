/*
 * Turns touch presses into push-to-talk state: true on press, false on release.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

@Suppress("EmptyFunctionBlock")
internal class PttPointerHandler(
    private val onSetPttHeld: (Boolean) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                onSetPttHeld(true)
                try {
                    tryAwaitRelease()
                } finally {
                    // finally clears the flag even if the press is cancelled or the coroutine
                    // ends, so it never stays true.
                    onSetPttHeld(false)
                }
            },
        )
    }
}

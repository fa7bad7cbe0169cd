/*
 * Pointer handler whose detectTapGestures call recognizes taps but does nothing with them,
 * suspending while it watches the pointer input.
 */
package ru.lorrolia.app.feature.dm

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object DmChatTapGestureHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() =
        detectTapGestures(onTap = {})
}

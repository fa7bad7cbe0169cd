/*
 * Saves the whole pin list to the server; if the save fails, the local pins are reset to the list
 * passed as before and the error is shown as a short toast.
 */
package ru.lorrolia.app.feature.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.lorrolia.app.core.network.LorroliaRest

internal suspend fun saveChatPins(
    rest: LorroliaRest,
    next: List<ChatPin>,
    before: List<ChatPin>,
    actionContext: Context,
    chatPins: MutableState<List<ChatPin>>,
) {
    val result = rest.put("chat-pins", next.toRequestBody())
    if (!result.ok) {
        // Roll back to the pins shown before the change.
        chatPins.value = before
        Toast.makeText(actionContext, result.errorMessage, Toast.LENGTH_SHORT).show()
    }
}

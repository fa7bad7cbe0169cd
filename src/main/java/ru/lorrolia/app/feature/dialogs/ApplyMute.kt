/*
 * Sends a mute code for one dialog to the server; if the request fails, it removes the dialog's
 * key from the local mute set and shows the error as a short toast.
 */
package ru.lorrolia.app.feature.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.lorrolia.app.core.network.LorroliaRest

internal suspend fun applyMute(
    rest: LorroliaRest,
    target: DialogListItem,
    code: String,
    key: String,
    actionContext: Context,
    mutes: MutableState<Set<String>>,
) {
    val result = rest.put("me/mutes", muteBody(target, code))
    if (!result.ok) {
        mutes.value = mutes.value - key
        Toast.makeText(actionContext, result.errorMessage, Toast.LENGTH_SHORT).show()
    }
}

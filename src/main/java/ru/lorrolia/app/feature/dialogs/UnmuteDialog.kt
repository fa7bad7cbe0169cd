/*
 * Sends the off mute code for one dialog to the server; if that fails, it puts the key back into
 * the local mute set and shows the error as a short toast.
 */
package ru.lorrolia.app.feature.dialogs

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.lorrolia.app.core.network.LorroliaRest

internal suspend fun unmuteDialog(
    rest: LorroliaRest,
    target: DialogListItem,
    key: String,
    actionContext: Context,
    mutes: MutableState<Set<String>>,
) {
    val result = rest.put("me/mutes", muteBody(target, "off"))
    if (!result.ok) {
        mutes.value = mutes.value + key
        Toast.makeText(actionContext, result.errorMessage, Toast.LENGTH_SHORT).show()
    }
}

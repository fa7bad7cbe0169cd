/*
 * Posts the typed confirmation text to the account deletion endpoint; on success control passes to
 * onAccountDeleted, otherwise the server error appears as a toast.
 */
package ru.lorrolia.app.feature.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest

// Удаление аккаунта с текстом подтверждения.
internal suspend fun deleteAccount(
    rest: LorroliaRest,
    onAccountDeleted: () -> Unit,
    confirm: MutableState<String>,
    context: Context,
) {
    // Surrounding spaces in the confirmation field are trimmed and never sent.
    val body = JSONObject().put("confirmText", confirm.value.trim())
    val result = rest.post("me/delete", body)
    if (result.ok) onAccountDeleted() else context.showToast(result.errorMessage)
}

/*
 * Saves moderation settings by sending the patch wrapped under a "moderation" key, then closes the
 * dialog on success or shows the error.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import android.widget.Toast
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest

internal suspend fun saveChatModeration(
    rest: LorroliaRest,
    base: String,
    patch: JSONObject,
    context: Context,
    onDismiss: () -> Unit,
    setSaving: (Boolean) -> Unit,
) {
    val result = rest.patch("$base/settings", JSONObject().put("moderation", patch))
    // Saving is cleared before the result is checked, so it ends on both success and failure.
    setSaving(false)
    if (result.ok) {
        Toast.makeText(context, "Сохранено", Toast.LENGTH_SHORT).show()
        onDismiss()
    } else {
        Toast.makeText(context, result.errorMessage, Toast.LENGTH_SHORT).show()
    }
}

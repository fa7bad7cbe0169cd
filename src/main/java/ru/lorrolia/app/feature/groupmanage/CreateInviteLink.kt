/*
 * Creates a one-time group invite by posting the use limit, trimmed label and optional expiry. On
 * success it copies the invite URL to the clipboard, closes the creation form, clears the label
 * and bumps the reload counter. Otherwise it shows the server's error.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str

internal suspend fun createInviteLink(
    rest: LorroliaRest,
    base: String,
    label: String,
    expiry: String,
    uses: Int,
    clipboard: ClipboardManager,
    context: Context,
    inviteUrl: (String) -> String,
    setCreating: (Boolean) -> Unit,
    setLabel: (String) -> Unit,
    reload: MutableIntState,
) {
    val body = JSONObject()
        .put("maxUses", uses)
        .put("label", label.trim())
    // The value "forever" means no expiry, so the expiresIn key is left out of the body.
    if (expiry != "forever") {
        body.put("expiresIn", expiry)
    }
    val result = rest.post("$base/invite/one-time", body)
    // The token comes either at the top level or nested under "invite"
    val token = result.json?.let { it.str("token") }
        ?: result.json?.optJSONObject("invite")?.let { it.str("token") }
    if (token != null) {
        clipboard.setText(AnnotatedString(inviteUrl(token)))
        Toast.makeText(context, "Ссылка создана и скопирована", Toast.LENGTH_SHORT).show()
        setCreating(false)
        setLabel("")
        // Incrementing the shared counter triggers a reload; on failure the form and label stay as
        // they were.
        reload.intValue += 1
    } else {
        Toast.makeText(context, result.errorMessage, Toast.LENGTH_SHORT).show()
    }
}

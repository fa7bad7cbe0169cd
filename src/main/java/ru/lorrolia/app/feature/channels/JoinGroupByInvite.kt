/*
 * Sends the token taken from the typed invite link to the join endpoint. It then opens the joined
 * group, or shows the error in a toast.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str

/** Вступает в группу по разобранной [linkState] ссылке-приглашению. */
internal suspend fun joinGroupByInvite(
    rest: LorroliaRest,
    onOpenGroup: (String, String, Boolean) -> Unit,
    context: Context,
    linkState: MutableState<String>,
) {
    val body =
        JSONObject()
            .put("inviteToken", InviteLinks.token(linkState.value))
    val result = rest.post("group-chats/join", body)
    if (result.ok) {
        val chat = result.json?.optJSONObject("chat")
        // A missing chat or missing fields give empty strings. `== true` turns a null advanced
        // flag into false.
        onOpenGroup(
            chat?.let { str(it, "id") }.orEmpty(),
            chat?.let { str(it, "title") }.orEmpty(),
            chat?.optBoolean("isAdvanced") == true,
        )
    } else {
        Toast.makeText(context, result.errorMessage, Toast.LENGTH_LONG).show()
    }
}

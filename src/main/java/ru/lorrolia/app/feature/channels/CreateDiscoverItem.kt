/*
 * Creates either a channel or a group chat, depending on channelsTab, with a suspending POST. On
 * success it closes the create form and opens the new entity. On failure it shows the server's
 * error message in a long toast.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.str

/** Создаёт канал / группу с указанными параметрами и переходит в неё. */
@Suppress("LongParameterList")
internal suspend fun createDiscoverItem(
    name: String,
    isPrivate: Boolean,
    description: String,
    advanced: Boolean,
    rest: LorroliaRest,
    onOpenChannel: (String, String) -> Unit,
    onOpenGroup: (String, String, Boolean) -> Unit,
    context: Context,
    channelsTab: MutableState<Boolean>,
    createOpen: MutableState<Boolean>,
) {
    val body =
        JSONObject()
            .put("title", name)
            .put("accessType", if (isPrivate) "private" else "public")
    // A blank description, such as "   ", is left out of the body.
    if (description.isNotBlank()) body.put("description", description)
    // isAdvanced is sent only when true.
    if (advanced) body.put("isAdvanced", true)
    val path = if (channelsTab.value) "channels" else "group-chats"
    val result = rest.post(path, body)
    if (result.ok) {
        createOpen.value = false
        // The created entity comes back nested under "channel" for channels and under "chat" for
        // groups.
        val entityKey = if (channelsTab.value) "channel" else "chat"
        val created = result.json?.optJSONObject(entityKey)
        // A missing object or id turns into an empty string rather than stopping navigation.
        val id = created?.let { str(it, "id") }.orEmpty()
        if (channelsTab.value) {
            onOpenChannel(id, name)
        } else {
            // The flag comes from the request, not from the response.
            onOpenGroup(id, name, advanced)
        }
    } else {
        Toast.makeText(context, result.errorMessage, Toast.LENGTH_LONG).show()
    }
}

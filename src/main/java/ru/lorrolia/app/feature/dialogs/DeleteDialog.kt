/*
 * Takes the current user out of a dialog in the way its kind needs: a direct dialog is deleted by
 * peer id, a group is left by removing the user as a member, and a channel is unsubscribed.
 */
package ru.lorrolia.app.feature.dialogs

import android.content.Context
import android.widget.Toast
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

internal suspend fun deleteDialog(
    target: DialogListItem,
    rest: LorroliaRest,
    meUserId: String,
    actionContext: Context,
    onRefresh: () -> Unit,
) {
    val encodedId = target.navigationId.urlPart()
    val result =
        when (target.kind) {
            DialogKind.Direct ->
                rest.post("dialogs/delete", JSONObject().put("peerId", target.navigationId))
            DialogKind.Group ->
                rest.delete("group-chats/$encodedId/members/${meUserId.urlPart()}")
            DialogKind.Channel -> rest.delete("channels/$encodedId/subscribe")
        }
    if (!result.ok)
        Toast.makeText(actionContext, result.errorMessage, Toast.LENGTH_LONG).show()
    // Runs after a failure too, so the list refreshes either way.
    onRefresh()
}

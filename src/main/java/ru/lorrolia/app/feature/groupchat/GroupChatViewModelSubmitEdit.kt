/*
 * Sends the edited text to the server with a PATCH and folds the reply into the view model's
 * state. On success the server copy replaces the message and edit mode closes; on failure the
 * error is shown.
 */
package ru.lorrolia.app.feature.groupchat

import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.groupchat.GroupChatMapper

internal suspend fun GroupChatViewModel.submitEditRequest(api: LorroliaRest, target: GroupChatMessageUiModel, text: String) {
    val path = "group-chats/$chatId/messages/${target.id}"
    val body = JSONObject().put("text", text)
    val res = api.patch(path, body)
    sendBusy = false
    if (res.ok) {
        // A missing body, a missing message object or a failed parse leaves mapped null, so the
        // local fallback below is used.
        val msgJson = res.json?.optJSONObject("message")
        val dto = msgJson?.let { parseMessageJson(it) }
        val mapped = dto?.let { GroupChatMapper.mapMessage(it, me) }
        // Keep the local reactions on the server copy; fall back to a local edit if the server sent no message
        messages = messages.map { item ->
            if (item.id != target.id) return@map item
            mapped?.copy(reactions = item.reactions, myReaction = item.myReaction) ?: item.editedLocally(text)
        }
        editing = null
        reply = null
        composerText = draftBeforeEdit
        draftBeforeEdit = ""
    } else {
        snackMessage = res.errorMessage
    }
    publish()
}

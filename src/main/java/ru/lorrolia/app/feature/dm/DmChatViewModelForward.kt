/*
 * Forwards a message body to a group or direct chat and reports success or failure to the user
 * through the snackbar message in state.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.update
import org.json.JSONObject
import ru.lorrolia.app.data.dm.DmSendModels
import ru.lorrolia.app.data.dm.DmSendPrepareResult
import ru.lorrolia.app.data.realtime.DmSendAckResult
import ru.lorrolia.app.feature.messages.ForwardTarget

// Group chats take plain text over REST; direct chats get an end-to-end encrypted payload.
internal suspend fun DmChatViewModel.forwardMessage(target: ForwardTarget, body: String) {
    val ok = if (target.isGroup) {
        val res = rest?.post(
            "group-chats/${target.id}/messages",
            JSONObject().put("text", body).put("clientMessageId", DmSendModels.newLocalId()),
        )
        // A missing REST client yields null, which counts as a failure.
        res?.ok == true
    } else {
        val repo = sendRepository
        // Without a send repository the forward fails and no request is made.
        if (repo == null) {
            false
        } else {
            val prep = repo.prepareE2eeTextPayload(currentUserId, target.id, body)
            // Only a Ready preparation is sent, and only an Ok acknowledgement counts as success.
            when (prep) {
                is DmSendPrepareResult.Ready -> repo.sendPrepared(prep.payloadJson) is DmSendAckResult.Ok
                else -> false
            }
        }
    }
    // The snackbar text is set in both cases, so the user always gets feedback.
    _state.update {
        it.copy(sendSnackMessage = if (ok) "Переслано" else "Не удалось переслать")
    }
}

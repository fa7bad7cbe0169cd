/*
 * Submits an edit of an existing direct message. The new text is prepared as an encrypted payload
 * for the current peer, tagged with the message id and emitted over the realtime client. The
 * acknowledgement callback then updates state: on success it patches the message locally and
 * leaves edit mode, and otherwise it shows an error snackbar.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.update
import org.json.JSONObject
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.dm.DmSendPrepareResult
import ru.lorrolia.app.data.dm.DmSendRepository
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult

internal suspend fun DmChatViewModel.submitEdit(
    sender: DmSendRepository,
    text: String,
    id: String,
    client: LorroliaRealtimeClient,
) {
    val peerId = _state.value.peer.peerId
    val prep = sender.prepareE2eeTextPayload(currentUserId, peerId, text)
    // If preparation fails, nothing is emitted and the composer stays in edit mode.
    if (prep !is DmSendPrepareResult.Ready) {
        _state.update { it.copy(sendSnackMessage = "Не удалось подготовить сообщение") }
        return
    }
    // The messageId field names the message this payload replaces.
    val payload = JSONObject(prep.payloadJson).put("messageId", id)
    client.emitChatUpdate(payload) { result ->
        _state.update {
            when (result) {
                VoiceSimpleAckResult.Ok -> {
                    // The edited text is shown at once; a later chat:updated event replaces the row.
                    val messages = it.messages.map { m ->
                        if (m.id == id) m.copy(content = DmMessageContent.Text(text), edited = true) else m
                    }
                    // listItems is rebuilt from the patched list so both stay consistent.
                    it.copy(
                        composerText = "",
                        editingMessageId = null,
                        replyPreview = null,
                        sendSnackMessage = null,
                        messages = messages,
                        listItems = DmMessageMapper.buildListItems(messages),
                    )
                }
                is VoiceSimpleAckResult.Rejected -> it.copy(sendSnackMessage = result.error)
                else -> it.copy(sendSnackMessage = "Нет соединения с сервером")
            }
        }
    }
}

package ru.lorrolia.app.feature.dm

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.dm.DmAttachmentMetadata
import ru.lorrolia.app.data.dm.DmMessageDto
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.dm.DmSendModels
import ru.lorrolia.app.data.dm.DmSendRepository
import ru.lorrolia.app.data.realtime.MessageReactionEvent
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult
import ru.lorrolia.app.feature.messages.MessageReactionUi
import ru.lorrolia.app.feature.messages.MessageReactions

/**
 * Every dependency is optional, and each action returns without effect when the one it needs is
 * null.
 */
class DmChatViewModel(
    private val sendRepository: DmSendRepository? = null,
    private val contentResolver: ContentResolver? = null,
    private val realtime: LorroliaRealtimeClient? = null,
    private val rest: LorroliaRest? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(DmChatUiState())
    val state: StateFlow<DmChatUiState> = _state.asStateFlow()
    private val rawById = LinkedHashMap<String, DmMessageDto>()
    /**
     * Keyed by attachment local id. Setting the flag to true asks that operation to stop.
     */
    private val mediaOpCancel = ConcurrentHashMap<String, AtomicBoolean>()

    companion object

    fun onAttachmentUrisPicked(kind: DmAttachmentKind, uris: List<Uri>) {
        val st = _state.value
        // Attachments can only be picked while no voice message is being composed.
        if (st.voiceComposer !is DmVoiceComposerPhase.Idle) return
        val cr = contentResolver ?: return
        if (uris.isEmpty()) return
        val maxAtts = 10
        val available = maxAtts - st.selectedAttachments.size
        // Already full, so nothing is added, but the sheet still closes.
        if (available <= 0) {
            _state.update {
                it.copy(
                    sendSnackMessage = "Можно прикрепить не более $maxAtts файлов",
                    attachmentSheetVisible = false,
                )
            }
            return
        }
        // At most 10 in total. With 7 already selected and 5 picked, available is 3, the first 3
        // are added and truncated is true.
        val add = uris.take(available)
        val truncated = uris.size > available
        val newItems = add.map { uri ->
            val meta = DmAttachmentMetadata.resolve(cr, uri)
            val wireKind = when (kind) {
                DmAttachmentKind.Photo -> "photo"
                DmAttachmentKind.Video -> "video"
                DmAttachmentKind.Music -> "music"
                // For documents, the metadata decides the wire kind.
                DmAttachmentKind.Document -> meta.kind
            }
            DmAttachmentUiModel(
                localId = DmAttachmentPickerState.newLocalId(),
                uri = uri,
                displayName = meta.displayName,
                mime = when (kind) {
                    // Falls back to a wildcard when the resolved type does not match the picked
                    // category.
                    DmAttachmentKind.Photo -> meta.mime.takeIf { it.startsWith("image/") } ?: "image/*"
                    DmAttachmentKind.Video -> meta.mime.takeIf { it.startsWith("video/") } ?: "video/*"
                    DmAttachmentKind.Music -> meta.mime.takeIf { it.startsWith("audio/") } ?: "audio/*"
                    DmAttachmentKind.Document -> meta.mime
                },
                kind = wireKindToUi(wireKind),
                sizeBytes = meta.size,
            )
        }
        _state.update {
            it.copy(
                selectedAttachments = it.selectedAttachments + newItems,
                sendSnackMessage = if (truncated) {
                    "Можно прикрепить не более $maxAtts файлов"
                } else {
                    // Keeps an earlier snack message instead of clearing it.
                    it.sendSnackMessage
                },
                attachmentSheetVisible = false,
            )
        }
    }

    fun removeAttachment(localId: String) {
        val id = localId.trim()
        if (id.isEmpty()) return
        // Flags any running media operation for this attachment as cancelled before the attachment
        // leaves the state.
        mediaOpCancel[id]?.set(true)
        _state.update { it.copy(selectedAttachments = it.selectedAttachments.filterNot { a -> a.localId == id }) }
    }

    fun retryFailedMessage(messageId: String) {
        val msg = _state.value.messages.find { it.id == messageId || it.localTempId == messageId } ?: return
        // Only failed text messages that still carry a local temp id can be retried, and the same
        // temp id is reused.
        if (msg.deliveryState != DmDeliveryState.Failed || msg.localTempId == null) return
        val text = (msg.content as? DmMessageContent.Text)?.text ?: return
        enqueueSend(msg.localTempId, text, msg.replyToMessageId, msg.reply, clearComposer = false)
    }

    fun setReplyTo(message: DmMessageUiModel) {
        val preview = replyPreviewFor(message)
        _state.update {
            it.copy(
                replyToMessageId = if (DmSendModels.isLocalId(message.id)) null else message.id,
                replyPreview = preview,
            )
        }
    }

    fun setReplyTo(messageId: String) {
        val message = _state.value.messages.find { it.id == messageId } ?: return
        setReplyTo(message)
    }

    fun clearReply() {
        _state.update {
            it.copy(
                replyToMessageId = null,
                replyPreview = null,
                composerText = if (it.editingMessageId != null) "" else it.composerText,
                editingMessageId = null,
            )
        }
    }

    fun startEdit(message: DmMessageUiModel) {
        val text = (message.content as? DmMessageContent.Text)?.text ?: return
        _state.update {
            it.copy(
                composerText = text,
                editingMessageId = message.id,
                replyPreview = DmReplyUi("Редактирование", text),
                replyToMessageId = null,
            )
        }
    }

    /**
     * Returns silently when not editing, when the text normalizes to null, or when a dependency is
     * missing. The composer and edit mode are cleared only on success; a failure keeps them for
     * another attempt.
     */
    private fun submitEdit() {
        val messageId = _state.value.editingMessageId ?: return
        val text = DmSendModels.normalizeOutgoingText(_state.value.composerText) ?: return
        val socket = realtime ?: return
        val repo = sendRepository ?: return
        _state.update { it.copy(sendStatusText = "Сохранение…") }
        viewModelScope.launch {
            repo.editTextMessage(socket, messageId, text)
                .onSuccess {
                    _state.update { s ->
                        s.copy(
                            sendStatusText = null,
                            editingMessageId = null,
                            composerText = "",
                            replyPreview = null,
                            messages = s.messages.map { m ->
                                if (m.id == messageId) m.copy(content = DmMessageContent.Text(text)) else m
                            },
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { s ->
                        s.copy(
                            sendStatusText = null,
                            sendSnackMessage = e.message ?: "Не удалось сохранить",
                        )
                    }
                }
        }
    }

    fun deleteMessage(message: DmMessageUiModel) {
        // A local id never reached the server, so it is dropped without emitting a delete.
        if (DmSendModels.isLocalId(message.id)) {
            removeMessageLocally(message.id)
            return
        }
        val socket = realtime ?: return
        socket.emitChatDelete(message.id) { ack ->
            when (ack) {
                // The message is removed only after the server acks Ok. Any other ack apart from
                // Rejected is reported as no connection.
                VoiceSimpleAckResult.Ok -> removeMessageLocally(message.id)
                is VoiceSimpleAckResult.Rejected ->
                    _state.update { it.copy(sendSnackMessage = ack.error) }
                else ->
                    _state.update { it.copy(sendSnackMessage = "Нет соединения с сервером") }
            }
        }
    }

    private fun removeMessageLocally(id: String) {
        rawById.remove(id)
        _state.update { st ->
            val next = st.messages.filterNot { it.id == id }
            // Replies are resolved again against the remaining list, since some may have quoted
            // the removed message.
            val resolved = withResolvedReplies(next)
            st.copy(
                messages = resolved,
                messageListItems = DmMessageMapper.buildListItems(resolved),
            )
        }
    }

    /**
     * Optimistic toggle with at most one reaction of mine per message. Picking a new emoji moves
     * my mark off the previous one. For example, with 👍 at 2 (mine) and ❤ at 1, tapping ❤ gives 👍
     * 1 and ❤ 2 (mine). Any count that drops to 0 removes its chip.
     */
    fun toggleReaction(message: DmMessageUiModel, emoji: String) {
        val socket = rest ?: return
        viewModelScope.launch {
            if (DmSendModels.isLocalId(message.id)) return@launch
            // Set inside the update lambda, which MutableStateFlow.update can run more than once
            // when another update races it. The value from the run that was committed wins.
            var action: String? = null
            _state.update { st ->
                val updated = st.messages.map { m ->
                    if (m.id != message.id) return@map m
                    val reactions = m.reactions.toMutableList()
                    val idx = reactions.indexOfFirst { it.emoji == emoji }
                    if (idx >= 0) {
                        val existing = reactions[idx]
                        if (existing.reactedByMe) {
                            action = "delete"
                            val nextCount = existing.count - 1
                            if (nextCount <= 0) {
                                reactions.removeAt(idx)
                            } else {
                                reactions[idx] = existing.copy(count = nextCount, reactedByMe = false)
                            }
                            m.copy(reactions = reactions, myReaction = null)
                        } else {
                            action = "replace"
                            val previousMine = reactions.indexOfFirst { it.reactedByMe && it.emoji != emoji }
                            if (previousMine >= 0) {
                                val prev = reactions[previousMine]
                                val decreased = prev.count - 1
                                if (decreased <= 0) {
                                    reactions.removeAt(previousMine)
                                } else {
                                    reactions[previousMine] = prev.copy(count = decreased, reactedByMe = false)
                                }
                            }
                            val targetIdx = reactions.indexOfFirst { it.emoji == emoji }
                            if (targetIdx >= 0) {
                                val target = reactions[targetIdx]
                                reactions[targetIdx] = target.copy(count = target.count + 1, reactedByMe = true)
                            } else {
                                reactions += MessageReactionUi(emoji = emoji, count = 1, reactedByMe = true)
                            }
                            m.copy(reactions = reactions, myReaction = emoji)
                        }
                    } else {
                        action = "replace"
                        reactions += MessageReactionUi(emoji = emoji, count = 1, reactedByMe = true)
                        m.copy(reactions = reactions, myReaction = emoji)
                    }
                }
                st.copy(
                    messages = updated,
                    messageListItems = DmMessageMapper.buildListItems(updated),
                )
            }
            // Null when the message is no longer in the list, so nothing is sent.
            val act = action ?: return@launch
            // A failed request is ignored, and the local change is kept.
            runCatching {
                socket.toggleReaction(message.id, act, emoji)
            }
        }
    }

    private fun applyReaction(event: MessageReactionEvent) {
        // Only events without a chatId are applied.
        if (event.chatId != null) return
        // JSON that cannot be parsed is passed on as null.
        val reactions = MessageReactions.fromSocket(runCatching { org.json.JSONArray(event.reactionsJson) }.getOrNull())
        // The raw DTO is updated only if it is held, and kept in step with the UI model.
        rawById[event.messageId]?.let { dto ->
            rawById[event.messageId] = dto.copy(
                reactionsJson = runCatching {
                    kotlinx.serialization.json.Json.parseToJsonElement(event.reactionsJson)
                }.getOrNull(),
                myReaction = event.myReaction,
            )
        }
        _state.update { st ->
            if (st.messages.none { it.id == event.messageId }) return@update st
            val updated = st.messages.map { m ->
                if (m.id != event.messageId) m
                else m.copy(
                    reactions = reactions,
                    myReaction = event.myReaction,
                )
            }
            st.copy(
                messages = updated,
                messageListItems = DmMessageMapper.buildListItems(updated),
            )
        }
    }

}

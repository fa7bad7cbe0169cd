/*
 * Sends a direct message with attachments on behalf of DmChatViewModel. The attachments are first
 * handed to DmMediaSendRepository, which builds a send payload and reports progress phases such as
 * encrypting and uploading. Only a Ready result adds an optimistic pending message, sends the
 * payload through DmSendRepository and applies the ack. Every other result only clears the busy
 * hint and usually sets a snackbar message. Progress events are throttled into the shared
 * sendBusyHint field, and at the end the per-send cancel flag and job entry keyed by localId are
 * removed.
 */
package ru.lorrolia.app.feature.dm

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.update
import ru.lorrolia.app.data.dm.DmMediaSendRepository
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.dm.DmSendModels
import ru.lorrolia.app.data.dm.DmSendPrepareResult
import ru.lorrolia.app.data.dm.DmSendRepository
import ru.lorrolia.app.data.realtime.DmSendAckResult

/**
 * Медиа-send + прогресс (состояние — существующие поля ViewModel).
 */

internal suspend fun DmChatViewModel.runMediaSend(
    snapshot: List<DmAttachmentUiModel>,
    mediaRepo: DmMediaSendRepository,
    caption: String,
    replyToMessageId: String?,
    cancel: AtomicBoolean,
    localId: String,
    replyPreview: DmReplyUi?,
    previewLabel: String,
    sender: DmSendRepository,
) {
    // Each input keeps the attachment's localId, and its kind is converted to wire form before it
    // goes to the repository.
    val uris = snapshot.map {
        DmMediaSendRepository.AttachmentInput(it.localId, it.uri, it.displayName, it.mime, it.kind.toWire(), it.sizeBytes)
    }
    val peerUserId = _state.value.peer.peerId
    // The shared cancel flag is passed to the repository. Each progress event goes to
    // emitMediaProgress, which may drop it.
    val result = mediaRepo.prepareAndBuildSendPayload(
        currentUserId = currentUserId,
        peerId = peerUserId,
        attachments = uris,
        captionRaw = caption,
        replyToMessageId = replyToMessageId,
        level = accountLevel,
        isPremium = accountPremium,
        cancelled = cancel,
        onProgress = { event -> emitMediaProgress(event) },
    )
    when (result) {
        is DmMediaSendRepository.MediaPrepareResult.Ready -> {
            val now = Instant.now()
            // The pending message uses localId as both id and localTempId, so reconcileSendAck and
            // failLocalSend can find it later. Its text is the caption, or previewLabel when the
            // caption is empty, as for a photo sent without text.
            val outgoing = DmMessageUiModel(
                id = localId,
                direction = DmMessageDirection.Outgoing,
                createdAtIso = now.toString(),
                createdAtMillis = now.toEpochMilli(),
                timeText = now.atZone(ZoneId.systemDefault()).format(DmChatViewModel.TIME_FORMAT),
                edited = false,
                deliveryState = DmDeliveryState.Pending,
                reply = replyPreview,
                replyToMessageId = replyToMessageId,
                content = if (result.caption.isNotEmpty()) DmMessageContent.Text(result.caption) else DmMessageContent.Text(previewLabel),
                senderId = DmMessageMapper.normalizeId(currentUserId),
                localTempId = localId,
            )
            // Any earlier message with the same id or temp id is removed before the new one is
            // appended, so resending with the same localId shows a single bubble. Replies are
            // resolved and listItems rebuilt from that same list.
            _state.update { state ->
                val msgs = withResolvedReplies(state.messages.filter { it.id != localId && it.localTempId != localId } + outgoing)
                state.copy(sendBusyHint = "Отправка…", messages = msgs, listItems = DmMessageMapper.buildListItems(msgs))
            }
            when (val ack = sender.sendPrepared(result.payloadJson)) {
                is DmSendAckResult.Ok -> reconcileSendAck(localId, ack.message)
                is DmSendAckResult.Rejected -> failLocalSend(localId, retryable = false, error = DmSendModels.mapSendErrorToUi(ack.error))
                // Only Timeout and Disconnected mark the message retryable. A Rejected or
                // Malformed ack fails it without a retry.
                DmSendAckResult.Timeout, DmSendAckResult.Disconnected ->
                    failLocalSend(localId, retryable = true, error = "Не удалось подтвердить отправку. Повторить?")
                DmSendAckResult.Malformed ->
                    failLocalSend(localId, retryable = false, error = "Некорректный ответ сервера")
            }
        }
        DmMediaSendRepository.MediaPrepareResult.Oversize ->
            _state.update { it.copy(sendBusyHint = null, sendSnackMessage = "Файл слишком большой для отправки") }
        DmMediaSendRepository.MediaPrepareResult.Unreadable ->
            _state.update { it.copy(sendBusyHint = null, sendSnackMessage = "Не удалось прочитать файл") }
        DmMediaSendRepository.MediaPrepareResult.EncryptFailed ->
            _state.update { it.copy(sendBusyHint = null, sendSnackMessage = "Не удалось подготовить защищённый файл") }
        DmMediaSendRepository.MediaPrepareResult.UploadFailed ->
            _state.update { it.copy(sendBusyHint = null, sendSnackMessage = "Не удалось загрузить файл") }
        // The busy hint is cleared and the snackbar set before onSessionInvalid is called.
        DmMediaSendRepository.MediaPrepareResult.Unauthorized -> {
            _state.update { it.copy(sendBusyHint = null, sendSnackMessage = "Сессия завершена") }
            onSessionInvalid()
        }
        DmMediaSendRepository.MediaPrepareResult.ConsistencyFailed, DmMediaSendRepository.MediaPrepareResult.Empty ->
            _state.update { it.copy(sendBusyHint = null, sendSnackMessage = "Не удалось отправить сообщение") }
        is DmMediaSendRepository.MediaPrepareResult.Cancelled ->
            _state.update { it.copy(sendBusyHint = null) }
        is DmMediaSendRepository.MediaPrepareResult.SendPrepare -> when (val prep = result.result) {
            DmSendPrepareResult.Unauthorized -> {
                _state.update { it.copy(sendBusyHint = null, sendSnackMessage = "Сессия завершена") }
                onSessionInvalid()
            }
            DmSendPrepareResult.NetworkError ->
                _state.update { it.copy(sendBusyHint = null, sendSnackMessage = "Не удалось подготовить сообщение: нет сети") }
            DmSendPrepareResult.E2eeNotReady, DmSendPrepareResult.SecureKeysUnavailable,
            DmSendPrepareResult.PeerNoKeys ->
                _state.update {
                    it.copy(
                        sendBusyHint = null,
                        sendSnackMessage = "Не удалось подготовить защищённое сообщение",
                    )
                }
            is DmSendPrepareResult.Rejected ->
                _state.update { it.copy(sendBusyHint = null, sendSnackMessage = DmSendModels.mapSendErrorToUi(prep.message)) }
            else -> _state.update { it.copy(sendBusyHint = null, sendSnackMessage = "Не удалось отправить сообщение") }
        }
    }
    // No branch returns early, so this cleanup runs after every result, including Cancelled. It
    // also resets the hint that the Ready path set to the sending text.
    mediaOpCancel.remove(localId)
    sendJobs.remove(localId)
    _state.update { it.copy(sendBusyHint = null) }
}

/**
 * Limits progress updates to one per 120 ms, except Failed and Uploaded, which always pass. For
 * example, an Uploading event 50 ms after the last emit is dropped, but an Uploaded event at the
 * same moment is shown.
 */
private fun DmChatViewModel.emitMediaProgress(event: DmMediaSendRepository.ProgressEvent) {
    val now = System.currentTimeMillis()
    if (now - lastProgressEmitAt < 120 && event.phase != DmMediaSendRepository.Phase.Failed &&
        event.phase != DmMediaSendRepository.Phase.Uploaded
    ) {
        return
    }
    // The timestamp also moves on Failed, even though Failed produces no text, so the next
    // ordinary event within 120 ms is dropped.
    lastProgressEmitAt = now
    val status = when (event.phase) {
        DmMediaSendRepository.Phase.Preparing -> "Подготовка…"
        DmMediaSendRepository.Phase.Encrypting -> "Шифрование…"
        DmMediaSendRepository.Phase.Uploading -> {
            // The fraction is scaled to a percent and clamped: 0.456 gives 45 and 1.2 gives 100. A
            // null fraction shows the text without a number.
            val pct = event.fraction?.let { (it * 100f).toInt().coerceIn(0, 100) }
            if (pct != null) "Загрузка $pct%" else "Загрузка…"
        }
        DmMediaSendRepository.Phase.Uploaded -> "Отправка…"
        DmMediaSendRepository.Phase.Failed -> null
    }
    // A Failed event leaves the current hint as it is.
    if (status != null) _state.update { it.copy(sendBusyHint = status) }
}

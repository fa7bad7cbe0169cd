/*
 * Sends a recorded voice clip as a direct message in two stages. First the media repository
 * prepares, encrypts and uploads the file, and each progress phase shows as a busy hint in the
 * chat state. Only on a Ready result is a pending outgoing message inserted and the prepared
 * payload sent, and the acknowledgement then reconciles or fails that message. Any prepare failure
 * clears the hint and restores the composer preview of the same file.
 */
package ru.lorrolia.app.feature.dm

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.update

import ru.lorrolia.app.data.dm.DmMediaSendRepository
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.dm.DmSendModels
import ru.lorrolia.app.data.dm.DmSendRepository
import ru.lorrolia.app.data.realtime.DmSendAckResult
import ru.lorrolia.app.data.voice.VoicePreviewPayload

internal suspend fun DmChatViewModel.enqueueVoiceSendBody(
    localId: String,
    payload: VoicePreviewPayload,
    mediaRepo: DmMediaSendRepository,
    replyId: String?,
    cancel: AtomicBoolean,
    replyPreview: DmReplyUi?,
    sender: DmSendRepository,
) {
    // The clip goes out as the only attachment; a file length of 0 becomes a null knownSize rather
    // than a zero size.
    val voiceInput = DmMediaSendRepository.AttachmentInput(
        localId = localId,
        source = DmMediaSendRepository.MediaSource.PrivateFile(payload.file),
        displayName = payload.displayName,
        mime = payload.mime,
        kind = "voice",
        knownSize = payload.file.length().takeIf { it > 0L },
        voiceDurationMs = payload.durationMs,
        voiceWaveform = payload.waveform,
    )
    // Suspends until the media is ready or has failed, and is passed the shared cancel flag; voice
    // messages always have an empty caption.
    when (
        val ready = mediaRepo.prepareAndBuildSendPayload(
            currentUserId = currentUserId,
            peerId = _state.value.peer.peerId,
            attachments = listOf(voiceInput),
            captionRaw = "",
            replyToMessageId = replyId,
            level = accountLevel,
            isPremium = accountPremium,
            cancelled = cancel,
            onProgress = { progress ->
                val status = when (progress.phase) {
                    DmMediaSendRepository.Phase.Preparing -> "Подготовка…"
                    DmMediaSendRepository.Phase.Encrypting -> "Шифрование…"
                    // A fraction of 0.456 gives 45 percent; out-of-range values are clamped, so
                    // 1.2 shows 100, and a null fraction shows the text without a percentage.
                    DmMediaSendRepository.Phase.Uploading -> {
                        progress.fraction?.let { f ->
                            "Загрузка ${(f * 100).toInt().coerceIn(0, 100)}%"
                        } ?: "Загрузка…"
                    }
                    DmMediaSendRepository.Phase.Uploaded -> "Отправка…"
                    // Failed yields no text, so the last hint stays until a result branch clears
                    // it.
                    DmMediaSendRepository.Phase.Failed -> null
                }
                if (status != null) {
                    _state.update { it.copy(sendBusyHint = status) }
                }
            },
        )
    ) {
        is DmMediaSendRepository.MediaPrepareResult.Ready -> {
            // The temporary recording is deleted only after a successful prepare; failure branches
            // keep it because their restored preview points at payload.file.
            voiceTempStore?.deleteQuietly(payload.file)
            voiceRecorder?.clearPhaseAfterSendAccepted()
            val nowInstant = Instant.now()
            val pseudoId = DmMessageMapper.normalizeId(currentUserId)
            // localId serves as both id and localTempId, so reconcileSendAck and failLocalSend can
            // find this message later; the media id uses index 0 because this is the only item.
            val pendingMsg = DmMessageUiModel(
                id = localId,
                direction = DmMessageDirection.Outgoing,
                createdAtIso = nowInstant.toString(),
                createdAtMillis = nowInstant.toEpochMilli(),
                timeText = nowInstant.atZone(ZoneId.systemDefault()).format(DmChatViewModel.TIME_FORMAT),
                edited = false,
                deliveryState = DmDeliveryState.Pending,
                reply = replyPreview,
                replyToMessageId = replyId,
                content = DmMessageContent.Media(
                    caption = null,
                    items = listOf(
                        DmMediaUiItem.E2ee(
                            mediaId = "local:$localId:0",
                            kindLabel = "Голосовое сообщение",
                            displayName = payload.displayName,
                            sizeLabel = null,
                            isPhoto = false,
                            isVoice = true,
                            voiceDurationMs = payload.durationMs,
                            voiceWaveform = payload.waveform,
                        ),
                    ),
                ),
                senderId = pseudoId,
                localTempId = localId,
            )
            // Replace any earlier copy of this local message with the pending one
            _state.update { st ->
                val resolved = withResolvedReplies(
                    st.messages.filterNot { m ->
                        m.id == localId || m.localTempId == localId
                    } + pendingMsg,
                )
                // listItems is rebuilt from the same resolved list, so the messages and their
                // rendered items stay in step.
                st.copy(
                    messages = resolved,
                    listItems = DmMessageMapper.buildListItems(resolved),
                    sendBusyHint = "Отправка…",
                )
            }
            // The pending message is already in state before this suspending send, so it shows as
            // Pending while the acknowledgement is awaited.
            when (val send = sender.sendPrepared(ready.payloadJson)) {
                is DmSendAckResult.Ok -> reconcileSendAck(localId, send.message)
                is DmSendAckResult.Rejected -> failLocalSend(
                    localId,
                    retryable = false,
                    error = DmSendModels.mapSendErrorToUi(send.error),
                )
                // Only timeout and disconnect leave the message retryable; a rejection or
                // malformed reply is final.
                DmSendAckResult.Timeout, DmSendAckResult.Disconnected ->
                    failLocalSend(localId, retryable = true, error = "Не удалось подтвердить отправку. Повторить?")
                DmSendAckResult.Malformed ->
                    failLocalSend(localId, retryable = false, error = "Некорректный ответ сервера")
            }
            // The sendJobs entry is dropped once the acknowledgement is handled, whatever its
            // outcome.
            sendJobs.remove(localId)
        }
        DmMediaSendRepository.MediaPrepareResult.Unreadable,
        DmMediaSendRepository.MediaPrepareResult.EncryptFailed,
        DmMediaSendRepository.MediaPrepareResult.UploadFailed,
        DmMediaSendRepository.MediaPrepareResult.Unauthorized,
        DmMediaSendRepository.MediaPrepareResult.ConsistencyFailed,
        DmMediaSendRepository.MediaPrepareResult.Empty,
        is DmMediaSendRepository.MediaPrepareResult.Cancelled,
        is DmMediaSendRepository.MediaPrepareResult.SendPrepare,
        -> {
            // Cancellation keeps any snack message already set, while every other failure shows a
            // generic voice-send error.
            _state.update {
                it.copy(
                    sendBusyHint = null,
                    sendSnackMessage = if (ready is DmMediaSendRepository.MediaPrepareResult.Cancelled) {
                        it.sendSnackMessage
                    } else {
                        "Не удалось отправить голосовое"
                    },
                    voiceComposer = DmVoiceComposerPhase.Preview(
                        durationMs = payload.durationMs,
                        waveform = payload.waveform,
                        filePath = payload.file.absolutePath,
                    ),
                )
            }
            sendJobs.remove(localId)
        }
        // Oversize gets its own message but, like the other failures, restores the preview so the
        // recording stays available.
        DmMediaSendRepository.MediaPrepareResult.Oversize -> {
            _state.update {
                it.copy(
                    sendBusyHint = null,
                    sendSnackMessage = "Файл слишком большой для отправки",
                    voiceComposer = DmVoiceComposerPhase.Preview(
                        durationMs = payload.durationMs,
                        waveform = payload.waveform,
                        filePath = payload.file.absolutePath,
                    ),
                )
            }
            sendJobs.remove(localId)
            return
        }
    }
}

/*
 * Prepares an end-to-end encrypted text payload for an optimistic local message, sends it, and
 * maps each outcome onto the entry named by localId. Success reconciles the entry, empty text
 * removes it, and every other outcome marks it failed with a user-facing error. Timeout,
 * disconnect and no network are retryable; rejections, malformed replies and key problems are not.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.update

import ru.lorrolia.app.data.dm.DmSendModels
import ru.lorrolia.app.data.dm.DmSendPrepareResult
import ru.lorrolia.app.data.dm.DmSendRepository
import ru.lorrolia.app.data.realtime.DmSendAckResult

internal suspend fun DmChatViewModel.enqueueSend(
    sender: DmSendRepository,
    text: String,
    replyToMessageId: String?,
    localId: String,
) {
    // The peer id comes from this one snapshot, taken before preparing, so later state changes do
    // not alter the target.
    val state = _state.value
    when (
        val prepared = sender.prepareE2eeTextPayload(
            currentUserId = currentUserId,
            peerId = state.peer.peerId,
            text = text,
            replyToMessageId = replyToMessageId,
        )
    ) {
        is DmSendPrepareResult.Ready -> {
            // Clears an earlier send snackbar before the network send, so a stale error is not
            // shown while this message is in flight.
            _state.update { it.copy(sendSnackMessage = null) }
            when (val ack = sender.sendPrepared(prepared.payloadJson)) {
                is DmSendAckResult.Ok -> reconcileSendAck(localId, ack.message)
                is DmSendAckResult.Rejected -> failLocalSend(
                    localId = localId,
                    retryable = false,
                    error = DmSendModels.mapSendErrorToUi(ack.error),
                )
                // Here the delivery result is unknown rather than refused, so the message stays
                // retryable.
                DmSendAckResult.Timeout, DmSendAckResult.Disconnected -> failLocalSend(
                    localId = localId,
                    retryable = true,
                    error = "Не удалось подтвердить отправку. Повторить?",
                )
                DmSendAckResult.Malformed -> failLocalSend(
                    localId = localId,
                    retryable = false,
                    error = "Некорректный ответ сервера",
                )
            }
        }
        // Blank text leaves nothing to send, so the local message is deleted instead of marked
        // failed.
        DmSendPrepareResult.EmptyText -> removeMessageLocally(localId)
        DmSendPrepareResult.Unauthorized -> {
            failLocalSend(localId, retryable = false, error = "Сессия завершена")
            // The message is failed first, so it is not left pending when the session is
            // invalidated.
            onSessionInvalid()
        }
        DmSendPrepareResult.NetworkError -> failLocalSend(
            localId = localId,
            retryable = true,
            error = "Не удалось подготовить сообщение: нет сети",
        )
        // All three key-related outcomes share one non-retryable error.
        DmSendPrepareResult.E2eeNotReady,
        DmSendPrepareResult.SecureKeysUnavailable,
        DmSendPrepareResult.PeerNoKeys,
        -> failLocalSend(
            localId = localId,
            retryable = false,
            error = "Не удалось подготовить защищённое сообщение",
        )
        is DmSendPrepareResult.Rejected -> failLocalSend(
            localId = localId,
            retryable = false,
            error = DmSendModels.mapSendErrorToUi(prepared.message),
        )
    }
    // Runs after any branch that returns normally; an exception thrown above skips it and leaves
    // the job entry in place.
    sendJobs.remove(localId)
}

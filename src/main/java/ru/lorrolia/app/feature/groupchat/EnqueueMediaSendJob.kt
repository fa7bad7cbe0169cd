/*
 * Uploads a fixed list of attachments, then sends one message carrying the caption, reply id,
 * active topic and the upload ids and layout the upload returned. If the upload is not Ok, the job
 * stops before any send. Every send outcome is logged, and most of them set a snack message on the
 * view model. Both return paths end by clearing sendBusy and sendGuard and then publishing, which
 * releases the view model's send lock.
 */
package ru.lorrolia.app.feature.groupchat

import kotlin.NoWhenBranchMatchedException
import ru.lorrolia.app.core.debug.GroupChatDiag
import ru.lorrolia.app.data.groupchat.GroupAttachmentInput
import ru.lorrolia.app.data.groupchat.GroupChatMediaSendRepository
import ru.lorrolia.app.data.groupchat.GroupChatSendResult
import ru.lorrolia.app.data.groupchat.GroupMediaPrepareResult

internal class EnqueueMediaSendJob(
    private val snapshot: List<GroupAttachmentUi>,
    private val uploader: GroupChatMediaSendRepository,
    private val viewModel: GroupChatViewModel,
    private val caption: String,
    private val replyId: String,
) {
    suspend fun run() {
        // Each UI attachment becomes an upload input with the same local id, uri, private file,
        // name, mime type and kind, in list order.
        val uploadResult = uploader.uploadAll(snapshot.map { item ->
            GroupAttachmentInput(item.localId, item.uri, item.privateFile, item.displayName, item.mimeType, item.kind)
        })
        // The safe cast is null for every non-Ok result, so this branch handles upload failures
        // before anything is sent.
        val mediaOk = uploadResult as? GroupMediaPrepareResult.Ok
        if (mediaOk == null) {
            if (uploadResult == GroupMediaPrepareResult.Unauthorized) {
                GroupChatDiag.log("GC_SEND_ERROR", "chatId=${viewModel.chatId} error=upload_unauthorized")
                // An unauthorized upload ends the session, just as an unauthorized send does
                // below.
                viewModel.snackMessage = "Сессия завершена"
                viewModel.onSessionInvalid()
            } else if (uploadResult is GroupMediaPrepareResult.Failed) {
                GroupChatDiag.log("GC_SEND_ERROR", "chatId=${viewModel.chatId} error=upload_failed")
                viewModel.snackMessage = uploadResult.message
            } else {
                throw NoWhenBranchMatchedException()
            }
            // Both flags must be cleared here because the early return skips the reset at the end
            // of run.
            viewModel.sendBusy = false
            viewModel.sendGuard.set(false)
            viewModel.publish()
            return
        }
        // Media goes through the text send call, and the ids and layout tie the message to the
        // files just uploaded.
        val sendResult = viewModel.repository.sendText(
            viewModel.chatId,
            viewModel.me,
            caption,
            replyId,
            mediaOk.uploadIds,
            mediaOk.mediaLayout,
            viewModel.activeTopicId,
        )
        when (sendResult) {
            is GroupChatSendResult.Ok -> {
                GroupChatDiag.log("GC_SEND_SUCCESS", "chatId=${viewModel.chatId} messageId=${sendResult.message.id} kind=media")
                // Only a confirmed send inserts the returned message into the view model.
                viewModel.insertSentMessage(sendResult.message, true)
            }
            GroupChatSendResult.Unauthorized -> {
                GroupChatDiag.log("GC_SEND_ERROR", "chatId=${viewModel.chatId} error=unauthorized")
                viewModel.snackMessage = "Сессия завершена"
                viewModel.onSessionInvalid()
            }
            is GroupChatSendResult.Forbidden -> {
                GroupChatDiag.log("GC_SEND_ERROR", "chatId=${viewModel.chatId} error=forbidden")
                viewModel.snackMessage = "Отправка запрещена"
                // Besides the snack message, a forbidden send also refreshes the chat metadata
                // quietly.
                viewModel.reloadMetaQuietly()
            }
            // An ambiguous timeout is reported as unconfirmed rather than failed, and no message
            // is inserted.
            GroupChatSendResult.TimeoutAmbiguous -> {
                GroupChatDiag.log("GC_SEND_ERROR", "chatId=${viewModel.chatId} error=timeout_ambiguous")
                viewModel.snackMessage = "Не удалось подтвердить отправку"
            }
            GroupChatSendResult.NetworkError -> {
                GroupChatDiag.log("GC_SEND_ERROR", "chatId=${viewModel.chatId} error=network")
                viewModel.snackMessage = "Нет сети"
            }
            is GroupChatSendResult.Rejected -> {
                GroupChatDiag.log("GC_SEND_ERROR", "chatId=${viewModel.chatId} error=rejected")
                viewModel.snackMessage = sendResult.message
            }
            else -> {
                GroupChatDiag.log("GC_SEND_ERROR", "chatId=${viewModel.chatId} error=unknown")
                viewModel.snackMessage = "Не удалось отправить сообщение"
            }
        }
        viewModel.sendBusy = false
        viewModel.sendGuard.set(false)
        viewModel.publish()
    }
}

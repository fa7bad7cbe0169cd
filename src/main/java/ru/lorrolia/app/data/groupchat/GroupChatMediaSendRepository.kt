/*
 * Uploads a batch of group-chat attachments one at a time on the IO dispatcher and turns the
 * outcome into a GroupMediaPrepareResult. Each attachment comes from its private file or, when
 * there is none, from its content URI read fully into memory. It is then passed to
 * PlaintextUploadRepository, and the returned upload ids are collected in input order. Any problem
 * ends the batch at once with Failed or Unauthorized, so Ok means every attachment uploaded. Each
 * step is logged through GroupChatDiag, with extra voice-specific entries.
 */
package ru.lorrolia.app.data.groupchat

import android.content.ContentResolver
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lorrolia.app.core.debug.GroupChatDiag
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository
import ru.lorrolia.app.data.uploads.UploadResult

/**
 * contentResolver may be null; then only attachments with an existing private file can be sent,
 * because the URI path needs it.
 */
class GroupChatMediaSendRepository(
    private val contentResolver: ContentResolver?,
    private val plaintextUploadRepository: PlaintextUploadRepository,
) {
    /**
     * Uploads run one after another in the order of inputs, so ids match inputs index by index. A
     * failure partway through returns without the ids of earlier successful uploads.
     */
    suspend fun uploadAll(inputs: List<GroupAttachmentInput>): GroupMediaPrepareResult =
        withContext(Dispatchers.IO) {
            if (inputs.isEmpty()) {
                return@withContext GroupMediaPrepareResult.Failed("empty")
            }
            // The limit is inclusive: exactly MAX_ATTACHMENTS inputs pass, and one more fails
            // before anything is uploaded.
            if (inputs.size > GroupChatRepository.MAX_ATTACHMENTS) {
                return@withContext GroupMediaPrepareResult.Failed("Слишком много вложений")
            }
            val ids = ArrayList<String>(inputs.size)
            inputs.forEach { att ->
                val voice = att.kind.equals("voice", ignoreCase = true)
                GroupChatDiag.log(
                    "GC_UPLOAD_START",
                    "kind=${att.kind} formKind=${att.formKind} name=${att.displayName} mime=${att.mimeType}",
                )
                if (voice) {
                    GroupChatDiag.log(
                        "GC_VOICE_UPLOAD_START",
                        "name=${att.displayName} mime=${att.mimeType}",
                    )
                }
                // A private file takes priority over the URI; exactly one of bytes and outFile is
                // non-null for the upload call.
                val file = att.privateFile
                val bytes: ByteArray?
                val outFile: File?
                if (file != null && file.isFile) {
                    // A file that exists but has length 0 fails the whole batch rather than being
                    // skipped.
                    if (file.length() <= 0L) {
                        GroupChatDiag.log("GC_UPLOAD_ERROR", "kind=${att.kind} error=zero_byte")
                        return@withContext GroupMediaPrepareResult.Failed("Пустой файл записи")
                    }
                    bytes = null
                    outFile = file
                } else {
                    val uri = att.uri
                        ?: return@withContext GroupMediaPrepareResult.Failed("Не удалось прочитать файл")
                    val resolver = contentResolver
                        ?: return@withContext GroupMediaPrepareResult.Failed("Не удалось прочитать файл")
                    // Reads the whole stream into memory; a null stream and zero bytes both lead
                    // to the same read failure. Exceptions thrown while opening or reading are not
                    // caught here.
                    val read = resolver.openInputStream(uri)?.use { stream -> stream.readBytes() }
                    if (read == null || read.isEmpty()) {
                        return@withContext GroupMediaPrepareResult.Failed("Не удалось прочитать файл")
                    }
                    outFile = null
                    bytes = read
                }
                // Files are passed by reference and URI content as bytes; a null mimeType is sent
                // as an empty string.
                val up = plaintextUploadRepository.uploadPlaintext(
                    bytes = bytes,
                    file = outFile,
                    mimeType = att.mimeType.orEmpty(),
                    formKind = att.formKind,
                    origFileName = att.displayName,
                    origMediaKind = att.kind,
                )
                when (up) {
                    is UploadResult.Ok -> {
                        GroupChatDiag.log(
                            "GC_UPLOAD_SUCCESS",
                            "kind=${att.kind} uploadId=${up.value.uploadId} name=${att.displayName}",
                        )
                        if (voice) {
                            GroupChatDiag.log(
                                "GC_VOICE_UPLOAD_SUCCESS",
                                "uploadId=${up.value.uploadId} storageKey=${up.value.storageKey}",
                            )
                        }
                        ids.add(up.value.uploadId)
                    }
                    UploadResult.Unauthorized -> {
                        GroupChatDiag.log("GC_UPLOAD_ERROR", "kind=${att.kind} error=unauthorized")
                        if (voice) {
                            GroupChatDiag.log("GC_VOICE_UPLOAD_FAIL", "error=unauthorized")
                        }
                        return@withContext GroupMediaPrepareResult.Unauthorized
                    }
                    is UploadResult.Rejected -> {
                        GroupChatDiag.log(
                            "GC_UPLOAD_ERROR",
                            "kind=${att.kind} error=rejected detail=${up.message.take(160)}",
                        )
                        if (voice) {
                            GroupChatDiag.log(
                                "GC_VOICE_UPLOAD_FAIL",
                                "error=rejected detail=${up.message.take(160)}",
                            )
                        }
                        // The server's rejection message is shown when it is not blank, otherwise
                        // a generic error is shown; only the logged copy is cut to 160 characters.
                        return@withContext GroupMediaPrepareResult.Failed(
                            up.message.ifBlank { "Ошибка загрузки" }
                        )
                    }
                    UploadResult.NetworkError -> {
                        GroupChatDiag.log("GC_UPLOAD_ERROR", "kind=${att.kind} error=network")
                        if (voice) {
                            GroupChatDiag.log("GC_VOICE_UPLOAD_FAIL", "error=network")
                        }
                        return@withContext GroupMediaPrepareResult.Failed("Сеть недоступна")
                    }
                    UploadResult.InvalidResponse -> {
                        GroupChatDiag.log("GC_UPLOAD_ERROR", "kind=${att.kind} error=invalid_response")
                        if (voice) {
                            GroupChatDiag.log("GC_VOICE_UPLOAD_FAIL", "error=invalid_response")
                        }
                        return@withContext GroupMediaPrepareResult.Failed("Ошибка загрузки")
                    }
                }
            }
            if (ids.size != inputs.size) {
                return@withContext GroupMediaPrepareResult.Failed("Не все вложения загружены")
            }
            // More than one attachment sets mediaLayout to "stack", for example with three inputs;
            // a single attachment leaves it null.
            val clientId = if (inputs.size > 1) "stack" else null
            GroupMediaPrepareResult.Ok(ids, mediaLayout = clientId)
        }
}

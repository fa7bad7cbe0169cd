package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository
import ru.lorrolia.app.data.uploads.UploadResult

/**
 * Reads the picked file and sends it as a plaintext upload of [kind] (for avatars, "image").
 * Returns the upload id, or null after a toast when nothing was picked or the upload failed.
 * Shared by the group info and channel management screens.
 */
suspend fun uploadPickedFile(
    context: Context,
    uploads: PlaintextUploadRepository,
    uri: Uri?,
    kind: String,
): String? {
    if (uri == null) return null
    val resolver = context.contentResolver
    val mimeType = resolver.getType(uri) ?: "image/jpeg"
    val bytes = withContext(Dispatchers.IO) {
        runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    }
    if (bytes == null) {
        Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
        return null
    }
    val extension = mimeType.substringAfter('/', "jpg").substringBefore(';')
    val message = when (
        val upload = uploads.uploadPlaintext(
            bytes = bytes,
            mimeType = mimeType,
            formKind = kind,
            origFileName = "$kind.$extension",
            origMediaKind = kind,
        )
    ) {
        is UploadResult.Ok -> return upload.value.uploadId
        is UploadResult.Rejected -> upload.message
        UploadResult.Unauthorized -> "Сессия истекла, войдите снова"
        UploadResult.NetworkError -> "Нет соединения с сервером"
        UploadResult.InvalidResponse -> "Не удалось загрузить файл"
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    return null
}

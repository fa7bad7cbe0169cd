package ru.lorrolia.app.feature.settings

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository
import ru.lorrolia.app.data.uploads.UploadResult

/**
 * Uploads the picked image as a plaintext upload of kind "image" and sets it as the profile photo
 * (`PATCH me {avatarUploadId}`). Returns null on success, else the text to show.
 */
internal suspend fun setProfileAvatar(
    app: LorroliaApplication,
    rest: LorroliaRest,
    uploads: PlaintextUploadRepository,
    uri: Uri,
): String? {
    val resolver = app.contentResolver
    val mimeType = resolver.getType(uri) ?: "image/jpeg"
    val bytes = withContext(Dispatchers.IO) {
        runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    } ?: return "Не удалось прочитать файл"
    val extension = mimeType.substringAfter('/', "jpg").substringBefore(';')
    val upload = uploads.uploadPlaintext(
        bytes = bytes,
        mimeType = mimeType,
        formKind = "image",
        origFileName = "avatar.$extension",
        origMediaKind = "image",
    )
    val uploadId = when (upload) {
        is UploadResult.Ok -> upload.value.uploadId
        is UploadResult.Rejected -> return upload.message
        UploadResult.Unauthorized -> return "Сессия истекла, войдите снова"
        UploadResult.NetworkError -> return "Нет соединения с сервером"
        UploadResult.InvalidResponse -> return "Не удалось загрузить фото"
    }
    val result = rest.patch("me", JSONObject().put("avatarUploadId", uploadId))
    return if (result.ok) null else result.errorMessage
}

/** Hands the outcome of [setProfileAvatar] to the screen: null means the photo was set. */
internal fun applyAvatarResult(
    app: LorroliaApplication,
    outcome: String?,
    avatarBusy: MutableState<Boolean>,
    reload: MutableIntState,
) {
    onAvatarUploaded(app, outcome, avatarBusy, reload)
}

package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import ru.lorrolia.app.data.realtime.VoiceRoomPermissions

/**
 * Сохраняет настройки комнаты. `onSave` возвращает текст ошибки или `null` при успехе:
 * при успехе диалог закрывается, иначе ошибка показывается в диалоге.
 */
internal suspend fun voiceRoomSettingsSave(
    onSave: suspend (
        name: String,
        limit: Int,
        permissions: VoiceRoomPermissions,
    ) -> String?,
    onDismiss: () -> Unit,
    name: MutableState<String>,
    limit: MutableFloatState,
    perms: MutableState<VoiceRoomPermissions>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    var err: String? =
        onSave(name.value, limit.floatValue.toInt(), perms.value)
    // busy is cleared on both outcomes. Only a null result closes the dialog, and any other result
    // is shown as the error.
    busy.value = false
    if (err == null) onDismiss() else error.value = err
}

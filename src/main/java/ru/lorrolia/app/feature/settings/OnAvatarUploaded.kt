/*
 * Finishes the avatar upload flow on the screen by clearing the busy flag, showing the error or a
 * success toast, and incrementing reload so the updated photo is fetched.
 */
package ru.lorrolia.app.feature.settings

import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.lorrolia.app.LorroliaApplication

// Реакция экрана на загрузку фото профиля.
internal fun onAvatarUploaded(
    app: LorroliaApplication,
    error: String?,
    avatarBusy: MutableState<Boolean>,
    reload: MutableIntState,
) {
    avatarBusy.value = false
    Toast.makeText(app, error ?: "Фото профиля обновлено", Toast.LENGTH_SHORT).show()
    reload.intValue += 1
}

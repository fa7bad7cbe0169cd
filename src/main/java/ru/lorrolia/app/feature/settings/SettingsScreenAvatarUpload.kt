/*
 * Runs setProfileAvatar on the caller's dispatcher, then passes its outcome with the busy flag and
 * reload counter to applyAvatarResult on the main thread.
 */
package ru.lorrolia.app.feature.settings

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository

/** Uploads a chosen avatar image and reports the result. */
internal suspend fun uploadAvatar(
    app: LorroliaApplication,
    rest: LorroliaRest,
    uploads: PlaintextUploadRepository,
    uri: Uri,
    avatarBusy: MutableState<Boolean>,
    reload: MutableIntState,
) {
    val outcome = setProfileAvatar(app, rest, uploads, uri)
    // The Compose state holders are handed on only here, on the main thread, after the upload call
    // has returned.
    withContext(Dispatchers.Main) {
        applyAvatarResult(app, outcome, avatarBusy, reload)
    }
}

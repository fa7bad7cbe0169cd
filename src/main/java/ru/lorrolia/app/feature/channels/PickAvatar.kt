/*
 * Uploads the picked file as an image, then sends the returned upload id as the avatar through
 * patchAvatar, wrapped in act.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository
import ru.lorrolia.app.feature.groupmanage.uploadPickedFile

internal suspend fun pickAvatar(
    scope: CoroutineScope,
    context: Context,
    uploads: PlaintextUploadRepository,
    uri: Uri?,
    rest: LorroliaRest,
    base: String,
    reload: MutableIntState,
) {
    // A null upload id returns early, so no patch is sent.
    val id = uploadPickedFile(context, uploads, uri, "image") ?: return
    act(scope, context, reload, "Аватар обновлён") { patchAvatar(rest, base, id) }
}

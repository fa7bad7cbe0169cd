package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.uploads.PlaintextUploadRepository

/** Uploads the picked image, PATCHes its upload id onto [base] as the new avatar,
 *  then bumps [reload]. */
internal suspend fun uploadAvatar(
    context: Context, uploads: PlaintextUploadRepository, uri: Uri,
    rest: LorroliaRest, base: String, reload: MutableIntState,
) {
    // A null upload id stops here, so no PATCH is sent and reload is not bumped.
    val id = uploadPickedFile(context, uploads, uri, "image") ?: return
    val result = rest.patch(base, JSONObject().put("avatarUploadId", id))
    if (!result.ok) {
        Toast.makeText(context, result.errorMessage, Toast.LENGTH_SHORT).show()
    }
    // Bumped on failure too, so the screen reloads whether or not the PATCH succeeded.
    reload.intValue++
}

/*
 * Revokes one invite by its id, shows the server error in a toast if the call fails, then bumps
 * the reload counter.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

internal suspend fun revokeInvite(
    rest: LorroliaRest,
    base: String,
    invite: JSONObject,
    context: Context,
    reload: MutableIntState,
) {
    val id = invite.optString("id")
    val result = rest.post("$base/invites/${id.urlPart()}/revoke")
    if (!result.ok) {
        Toast.makeText(context, result.errorMessage, Toast.LENGTH_SHORT).show()
    }
    // The counter is bumped whether or not revoking succeeded, so the list is refetched in both
    // cases.
    reload.intValue += 1
}

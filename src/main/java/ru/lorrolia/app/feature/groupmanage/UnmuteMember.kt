/*
 * Unmutes by sending DELETE to a mute resource: one overload takes a member path and returns the
 * result, the other builds the path from user JSON.
 */
package ru.lorrolia.app.feature.groupmanage

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult
import ru.lorrolia.app.core.network.urlPart

internal suspend fun unmuteMember(rest: LorroliaRest, path: String): RestResult =
    rest.delete("$path/mute")

internal suspend fun unmuteMember(
    rest: LorroliaRest,
    base: String,
    user: JSONObject,
    reload: MutableIntState,
) {
    val userId = user.optString("userId")
    // The result is discarded, so reload is bumped whether or not the delete succeeded.
    rest.delete("$base/members/${userId.urlPart()}/mute")
    reload.intValue += 1
}

package ru.lorrolia.app.feature.groupmanage

import androidx.compose.runtime.MutableIntState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

internal suspend fun unmuteMember(
    rest: LorroliaRest,
    base: String,
    user: JSONObject,
    reload: MutableIntState,
) {
    val userId = user.optString("userId")
    // The result is not checked and no error is shown; reload is bumped regardless.
    rest.delete("$base/members/${userId.urlPart()}/mute")
    reload.intValue += 1
}

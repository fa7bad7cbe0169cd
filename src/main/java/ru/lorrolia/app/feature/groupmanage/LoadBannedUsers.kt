/*
 * Fetches the banned users under base and publishes them into bannedState for observers.
 */
package ru.lorrolia.app.feature.groupmanage

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects

internal suspend fun loadBannedUsers(
    rest: LorroliaRest,
    base: String,
    bannedState: MutableState<List<JSONObject>>,
) {
    val json = rest.get("$base/banned-users").json
    // With no JSON body or no users field, the safe call hands objects() a null array.
    bannedState.value = json?.optJSONArray("users").objects()
}

/*
 * Fetches a user profile by the trimmed query and writes the outcome into the caller's Compose
 * states. busy is cleared first, then either the found profile or an error message is set.
 */
package ru.lorrolia.app.feature.people

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

suspend fun loadSearchProfile(
    rest: LorroliaRest,
    queryState: MutableState<String>,
    busyState: MutableState<Boolean>,
    foundState: MutableState<JSONObject?>,
    messageState: MutableState<String?>
) {
    val q = queryState.value.trim()
    val res = rest.get("users/${q.urlPart()}/profile")
    busyState.value = false
    if (res.ok) {
        // Null if the response has no profile object.
        foundState.value = res.json?.optJSONObject("profile")
    } else {
        messageState.value = if (res.status == 404) "Пользователь не найден" else res.errorMessage
    }
}

/*
 * Sends a PATCH to base with the channel's title, description and access type, read from Compose
 * state holders.
 */
package ru.lorrolia.app.feature.channels

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.RestResult

suspend fun updateChannelSettings(
    rest: LorroliaRest, base: String,
    title: MutableState<String>,
    description: MutableState<String>,
    isPrivate: MutableState<Boolean>,
): RestResult {
    val body = JSONObject()
        .put("title", title.value.trim())
        .put("description", description.value.trim())
        .put("accessType", if (isPrivate.value) "private" else "public")
    return rest.patch(base, body)
}

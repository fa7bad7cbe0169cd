/*
 * Posts a clear request for one chat's marks, scoped by the prefix of its key.
 */
package ru.lorrolia.app.feature.dialogs

import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest

internal suspend fun markChatCleared(
    rest: LorroliaRest,
    key: String,
    item: DialogListItem,
) {
    // A key without a colon is sent whole as the scope.
    val scope = key.substringBefore(':')
    rest.post(
        "me/chat-marks/clear",
        JSONObject().put("scope", scope).put("id", item.navigationId),
    )
}

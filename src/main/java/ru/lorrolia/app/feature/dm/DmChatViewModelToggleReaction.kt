/*
 * Sends a reaction change for one message over REST and only writes to state when the request
 * fails.
 */
package ru.lorrolia.app.feature.dm

import kotlinx.coroutines.flow.update
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest

// Tapping the reaction already chosen removes it; any other emoji replaces it.
internal suspend fun DmChatViewModel.toggleReaction(
    message: DmMessageUiModel,
    emoji: String,
    api: LorroliaRest,
) {
    val res =
        if (message.myReaction == emoji) {
            api.delete("messages/${message.id}/reactions")
        } else {
            api.post("messages/${message.id}/reactions", JSONObject().put("emoji", emoji))
        }
    // On success, no state is changed here.
    if (!res.ok) {
        _state.update { it.copy(sendSnackMessage = res.errorMessage) }
    }
}

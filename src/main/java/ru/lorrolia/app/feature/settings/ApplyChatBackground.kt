/*
 * Sends the chosen chat background id to the profile endpoint; if the request fails, it resets the
 * local background setting to the previous value and shows the server error.
 */
package ru.lorrolia.app.feature.settings

import android.content.Context
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.feature.chat.ChatBackground
import ru.lorrolia.app.feature.chat.ChatBackgrounds

// Сохранение фона переписки; при ошибке возвращается прежний фон.
internal suspend fun applyChatBackground(rest: LorroliaRest, bg: ChatBackground, context: Context, before: String) {
    val body = JSONObject().put("chatBackgroundId", bg.id)
    val result = rest.patch("me/profile", body)
    if (!result.ok) {
        // Only the failure path writes locally, so the new choice stays in place when the patch
        // succeeds.
        ChatBackgrounds.set(context, before)
        context.showToast(result.errorMessage)
    }
}

/*
 * Writes edited group data back with two sequential PATCH requests: first the group's title,
 * description and access type, then its link, invite and moderation-event flags. Whatever the
 * outcomes, at most one error toast is shown and the reload counter is incremented afterwards.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest

internal suspend fun saveGroupSettings(
    rest: LorroliaRest,
    base: String,
    title: MutableState<String>,
    description: MutableState<String>,
    isPrivate: MutableState<Boolean>,
    blockLinks: MutableState<Boolean>,
    blockInvites: MutableState<Boolean>,
    showEvents: MutableState<Boolean>,
    context: Context,
    reload: MutableIntState,
) {
    // Text fields are trimmed before sending, so "  Team " is sent as "Team", and a false
    // isPrivate sends accessType "public".
    val groupResult = rest.patch(
        "$base",
        JSONObject()
            .put("title", title.value.trim())
            .put("description", description.value.trim())
            .put("accessType", if (isPrivate.value) "private" else "public"),
    )
    // Runs even when the first PATCH failed.
    val settingsResult = rest.patch(
        "$base/settings",
        JSONObject()
            .put("blockLinks", blockLinks.value)
            .put("blockInvites", blockInvites.value)
            .put("showModerationEvents", showEvents.value),
    )
    // Only the first failure is shown; if both fail, settingsResult's error is not reported.
    if (!groupResult.ok) showGroupToast(context, groupResult.errorMessage)
    else if (!settingsResult.ok) showGroupToast(context, settingsResult.errorMessage)
    reload.intValue++
}

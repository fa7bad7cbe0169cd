/*
 * Posts a request to revoke the other sessions, then shows a toast with either the success text or
 * the server's error message.
 */
package ru.lorrolia.app.feature.settings

import android.content.Context

import androidx.compose.runtime.MutableIntState

import ru.lorrolia.app.core.network.LorroliaRest

internal suspend fun revokeOtherSessions(
    rest: LorroliaRest,
    context: Context,
    tick: MutableIntState,
) {
    val result = rest.post("me/sessions/revoke-others")
    context.showToast(if (result.ok) "Другие сеансы завершены" else result.errorMessage)
    // The counter is bumped whether the request succeeded or not.
    tick.intValue += 1
}

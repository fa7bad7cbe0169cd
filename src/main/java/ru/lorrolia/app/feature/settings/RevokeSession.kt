/*
 * Sends a DELETE for one session by id and then increments tick.
 */
package ru.lorrolia.app.feature.settings

import androidx.compose.runtime.MutableIntState

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

/**
 * Completes session
 */
internal suspend fun revokeSession(
    rest: LorroliaRest,
    id: String,
    tick: MutableIntState,
) {
    // The call's result is not checked, so tick rises even when deletion fails.
    rest.delete("me/sessions/${id.urlPart()}")
    tick.intValue += 1
}

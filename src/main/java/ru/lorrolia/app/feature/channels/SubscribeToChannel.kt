/*
 * Unsubscribes from a channel with a DELETE request to its subscribe path, shows the error as a
 * toast on failure, and always bumps the reload counter.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context

import androidx.compose.runtime.MutableIntState

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

/**
 * Being suspend, it must run inside a coroutine.
 */
internal suspend fun channelScreenUnsubscribe(
    rest: LorroliaRest,
    channelId: String,
    context: Context,
    reload: MutableIntState,
) {
    val r = rest.delete("channels/${urlPart(channelId)}/subscribe")
    if (!r.ok) {
        channelScreenToast(context, r.errorMessage)
    }
    // The screen reloads whether or not the request succeeded.
    reload.intValue = reload.intValue + 1
}

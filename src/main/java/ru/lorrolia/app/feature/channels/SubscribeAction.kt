/*
 * Subscribes to a channel on the server. On success it increments a reload counter so that code
 * observing this state can reload; on failure it shows the error message.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context

import androidx.compose.runtime.MutableIntState

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

internal class SubscribeAction(
    private val rest: LorroliaRest,
    private val channelId: String,
    private val reloadState: MutableIntState,
    private val context: Context,
) {

    suspend operator fun invoke() {
        val result = rest.post("channels/${channelId.urlPart()}/subscribe")
        if (result.ok) {
            reloadState.intValue += 1
        } else {
            context.toast(result.errorMessage)
        }
    }
}

/*
 * Publishes one scheduled post at once by sending a PATCH with publishNow set to true. It toasts
 * either the success text or the server's error message, then increments the reload counter
 * whatever the outcome.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

internal class ChannelPublishNowAction(
    private val rest: LorroliaRest,
    private val base: String,
    private val id: String,
    private val context: Context,
    private val reload: MutableIntState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val r = rest.patch("$base/scheduled-posts/${urlPart(id)}", JSONObject().put("publishNow", true))
        Toast.makeText(context, if (r.ok) "Опубликовано" else r.errorMessage, Toast.LENGTH_SHORT).show()
        reload.intValue = reload.intValue + 1
    }
}

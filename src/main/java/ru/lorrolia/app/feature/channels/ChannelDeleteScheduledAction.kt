/*
 * Deletes one scheduled post through the REST client and shows the response's error message in a
 * short toast when the call fails. It then increments the reload counter whether or not the
 * request succeeded.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

internal class ChannelDeleteScheduledAction(
    private val rest: LorroliaRest,
    private val base: String,
    private val id: String,
    private val context: Context,
    private val reload: MutableIntState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val r = rest.delete("$base/scheduled-posts/${urlPart(id)}")
        if (!r.ok) {
            Toast.makeText(context, r.errorMessage, Toast.LENGTH_SHORT).show()
        }
        reload.intValue = reload.intValue + 1
    }
}

/*
 * Deletes one channel subscriber through the REST client on the given scope, then increments a
 * reload counter so observers refetch.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

internal class DeleteSubscriberAction(
    private val scope: CoroutineScope,
    private val rest: LorroliaRest,
    private val channelId: String,
    private val id: String,
    private val context: Context,
    private val reload: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // urlPart is applied to both ids before they go into the path.
            val r = rest.delete("channels/${urlPart(channelId)}/subscribers/${urlPart(id)}")
            if (!r.ok) Toast.makeText(context, r.errorMessage, Toast.LENGTH_SHORT).show()
            // This runs after failures too, so the list reloads even when the toast reports an
            // error.
            reload.intValue++
        }
    }
}

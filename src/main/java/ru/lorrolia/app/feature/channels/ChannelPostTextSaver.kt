/*
 * Saves a post's edited text with a PATCH request and mirrors it into the local list, or shows the
 * error message in a toast.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest

internal class ChannelPostTextSaver(
    private val rest: LorroliaRest,
    private val id: String,
    private val textState: MutableState<String>,
    private val posts: SnapshotStateList<JSONObject>,
    private val context: Context,
) {
    suspend operator fun invoke() {
        // The text is read once, so the list gets exactly what was sent even if the state changes
        // during the request.
        val text = textState.value
        val r = rest.patch("channel-posts/$id", JSONObject().put("text", text))
        if (r.ok) {
            replacePost(posts, id) { p -> p.put("text", text) }
        } else {
            toast(context, r.errorMessage)
        }
    }
}

/*
 * Sends a giveaway action for one post as a POST whose path ends in giveaway- plus the action
 * string. On success it replaces that post in the shared list with one built from the response.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest

internal class GiveawayActionHandler(
    private val scope: CoroutineScope,
    private val post: JSONObject,
    private val rest: LorroliaRest,
    private val posts: SnapshotStateList<JSONObject>,
    private val context: Context,
) : (String) -> Unit {

    override fun invoke(action: String) {
        scope.launch {
            val postId = post.optString("id")
            val path = "channel-posts/$postId/giveaway-$action"
            val result = rest.post(path)
            if (result.ok) {
                posts.replacePost(postId, channelScreenAttachGiveaway(result))
                // Only the action "enter" gets the first message; every other action string gets
                // the second.
                val successMessage = if (action == "enter") "Вы участвуете" else "Победители выбраны"
                context.toast(successMessage)
            } else {
                context.toast(result.errorMessage)
            }
        }
    }
}

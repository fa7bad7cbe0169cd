/*
 * Loads older posts into the shared list, using the id of its last post as the before cursor, and
 * sets the loading and hasMore flags from the reply.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.objects
import ru.lorrolia.app.core.network.urlPart

internal class LoadOlderPostsAction(
    private val posts: SnapshotStateList<JSONObject>,
    private val rest: LorroliaRest,
    private val channelId: String,
    private val loadingOlderState: MutableState<Boolean>,
    private val hasMoreState: MutableState<Boolean>,
    private val context: Context,
) {

    suspend operator fun invoke() {
        // On an empty list the cursor is null, so an empty before value is sent.
        val cursor = posts.lastOrNull()?.optString("id")
        val path = "channels/${channelId.urlPart()}/posts?limit=30&before=${(cursor ?: "").urlPart()}"
        val result = rest.get(path)
        // Cleared before the ok check, so loading also stops after a failure.
        loadingOlderState.value = false
        if (result.ok) {
            hasMoreState.value = result.json?.optBoolean("hasMore") == true
            // Posts whose ids are already in the list are filtered out, so overlapping pages add
            // no duplicates.
            val existingIds = posts.mapTo(mutableSetOf()) { it.optString("id") }
            val olderPosts = result.json?.optJSONArray("posts").objects()
                .asReversed()
                .filter { post -> post.optString("id") !in existingIds }
            posts.addAll(olderPosts)
        } else {
            context.toast(result.errorMessage)
        }
    }
}

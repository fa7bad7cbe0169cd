/*
 * Applies realtime channel socket events, chosen by event name, to a shared observable list of
 * post JSON objects. A new post is put first, post edits, comment counts, reactions and poll
 * changes update the listed post with the same id through replacePost, and deletions remove it.
 * The comment handler stores the server's count when one is sent, or else adds one to the stored
 * count. Events with other names are ignored.
 */
package ru.lorrolia.app.feature.channels

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONArray
import org.json.JSONObject
import ru.lorrolia.app.core.network.str
import ru.lorrolia.app.data.realtime.ChannelSocketEvent

internal class ChannelEventCollector(
    private val posts: SnapshotStateList<JSONObject>,
) : FlowCollector<ChannelSocketEvent> {
    override suspend fun emit(value: ChannelSocketEvent) {
        val body = value.body
        when (value.name) {
            "channel:post" -> {
                // An event without a "post" object is dropped, and the post is added only if no
                // listed post has the same id, so a repeated event adds nothing.
                val p = body.optJSONObject("post") ?: return@emit
                if (posts.none { it.optString("id") == p.optString("id") }) posts.add(0, p)
            }
            "channel:post:updated" -> {
                val p = body.optJSONObject("post")
                // The id comes from the embedded post, or else from "postId"; if neither gives
                // one, the event is ignored.
                val id = p?.let { str(it, "id") } ?: str(body, "postId") ?: return@emit
                replacePost(posts, id) { old ->
                    if (p != null) {
                        // Each key of the incoming post overwrites the stored field, so fields
                        // absent from the update keep their old values, and a top-level "text"
                        // applied afterwards wins over the post's own text.
                        val keys = p.keys()
                        while (keys != null && keys.hasNext()) {
                            val k = keys.next()
                            // The viewer's own reaction is kept as it is.
                            if (k == "myReaction") continue
                            old.put(k, p.get(k))
                        }
                    }
                    (str(body, "text"))?.let { old.put("text", it) }
                }
            }
            "channel:comment" ->
                replacePost(posts, body.optString("postId")) { old ->
                    old.put("commentCount", body.optInt("commentCount", old.optInt("commentCount") + 1))
                }
            "channel:post:reaction" ->
                replacePost(posts, body.optString("postId")) { old ->
                    old.put("reactions", body.optJSONArray("reactions") ?: JSONArray())
                }
            "channel:post:deleted" -> {
                // Every listed post with this id is removed, including duplicates.
                val id = str(body, "postId") ?: str(body, "id") ?: return@emit
                posts.removeAll { it.optString("id") == id }
            }
            "poll:updated" ->
                replacePost(posts, body.optString("postId")) { old ->
                    val myIndices = old.optJSONObject("poll")?.optJSONArray("myOptionIndices")
                    // A missing poll leaves the post unchanged, and when the update lacks the
                    // viewer's selections, the old "myOptionIndices" are copied over so they are
                    // not lost.
                    val poll = body.optJSONObject("poll")
                    if (poll != null) {
                        if (!poll.has("myOptionIndices") && myIndices != null) {
                            poll.put("myOptionIndices", myIndices)
                        }
                        old.put("poll", poll)
                    }
                }
        }
    }
}

/*
 * Posts the trimmed text as a new comment. On success it appends the returned comment, reports the
 * list size and clears the text. On failure it shows a long toast.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest

internal suspend fun postComment(
    rest: LorroliaRest,
    postId: String,
    onCountChanged: (Int) -> Unit,
    comments: SnapshotStateList<JSONObject>,
    context: Context,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val r =
        rest.post(
            "channel-posts/$postId/comments",
            JSONObject().put("text", text.value.trim()),
        )
    // busy is reset before the result is checked, so it clears on both outcomes.
    busy.value = false
    if (r.ok) {
        // A reply without a comment object still updates the count and clears the text.
        r.json?.optJSONObject("comment")?.let { comments.add(it) }
        onCountChanged(comments.size)
        text.value = ""
    } else {
        Toast
            .makeText(
                context,
                r.errorMessage,
                Toast.LENGTH_LONG,
            ).show()
    }
}

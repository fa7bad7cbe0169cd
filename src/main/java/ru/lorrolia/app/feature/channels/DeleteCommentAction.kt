/*
 * Deletes one comment of a channel post when invoked. It launches the delete request in the given
 * scope. On success it drops every list entry with that id and reports the new size. On failure it
 * shows a short toast.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

class DeleteCommentAction(
    private val comment: JSONObject,
    private val scope: CoroutineScope,
    private val rest: LorroliaRest,
    private val postId: String,
    private val comments: SnapshotStateList<JSONObject>,
    private val onCountChanged: (Int) -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val cid = comment.optString("id")
        scope.launch {
            val r =
                rest.delete(
                    "channel-posts/$postId/comments/${urlPart(cid)}",
                )
            if (r.ok) {
                // Entries are matched by id, not by object, so two entries with the same id both
                // go and the count then falls by two.
                comments.removeAll { it.optString("id") == cid }
                onCountChanged(comments.size)
            } else {
                Toast
                    .makeText(
                        context,
                        r.errorMessage,
                        Toast.LENGTH_SHORT,
                    ).show()
            }
        }
    }
}

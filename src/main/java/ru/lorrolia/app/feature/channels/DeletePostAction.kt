/*
 * Deletes one channel post on the server. Only when the call reports ok does it remove every entry
 * with that id from the shared posts list; a failure leaves the list unchanged and shows the error
 * message.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest

internal class DeletePostAction(
    private val rest: LorroliaRest,
    private val post: JSONObject,
    private val posts: SnapshotStateList<JSONObject>,
    private val context: Context,
) {

    suspend operator fun invoke() {
        val result = rest.post("channel-posts/${post.optString("id")}/delete")
        if (result.ok) {
            posts.removeAll { it.optString("id") == post.optString("id") }
        } else {
            context.toast(result.errorMessage)
        }
    }
}

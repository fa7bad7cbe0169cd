/*
 * Binds one post into a voting callback: the returned lambda takes the chosen integer and passes
 * it, with the captured scope, client, list and context, to `channelScreenVote`.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest

internal fun channelScreenOnVote(
    post: JSONObject,
    scope: CoroutineScope,
    rest: LorroliaRest,
    posts: SnapshotStateList<JSONObject>,
    context: Context,
): (Int) -> Unit = {
    channelScreenVote(scope, rest, posts, context, post, it)
}

/*
 * Binds one post into a reaction callback: the returned lambda takes the reaction string and hands
 * it, together with the captured scope, client, list and context, to `channelScreenReact`.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

import ru.lorrolia.app.core.network.LorroliaRest

internal fun channelScreenOnReact(
    post: JSONObject,
    scope: CoroutineScope,
    rest: LorroliaRest,
    posts: SnapshotStateList<JSONObject>,
    context: Context,
): (String) -> Unit = {
    channelScreenReact(scope, rest, posts, context, post, it)
}

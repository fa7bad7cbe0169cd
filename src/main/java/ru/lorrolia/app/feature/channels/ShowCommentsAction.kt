/*
 * Stores this post in the shared state as the post whose comments are to be shown.
 */
package ru.lorrolia.app.feature.channels

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ShowCommentsAction(
    private val post: JSONObject,
    private val commentsForState: MutableState<JSONObject?>,
) : () -> Unit {

    override fun invoke() {
        commentsForState.value = post
    }
}

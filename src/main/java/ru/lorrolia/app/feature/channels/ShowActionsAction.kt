/*
 * Stores this post in the shared state as the post whose actions are to be shown.
 */
package ru.lorrolia.app.feature.channels

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ShowActionsAction(
    private val post: JSONObject,
    private val actionsForState: MutableState<JSONObject?>,
) : () -> Unit {

    override fun invoke() {
        actionsForState.value = post
    }
}

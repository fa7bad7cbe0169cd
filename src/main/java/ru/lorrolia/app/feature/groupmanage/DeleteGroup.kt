package ru.lorrolia.app.feature.groupmanage

import android.content.Context

import ru.lorrolia.app.core.network.LorroliaRest

/** Deletes the group; calls [onLeft] on success, otherwise shows the error. */
internal suspend fun deleteGroup(
    rest: LorroliaRest,
    base: String,
    onLeft: () -> Unit,
    context: Context,
) {
    // Deletion is a POST to "delete", not an HTTP DELETE on the group.
    val result = rest.post("$base/delete")
    // On success this runs the same onLeft callback as leaveGroup.
    if (result.ok) onLeft() else showGroupToast(context, result.errorMessage)
}

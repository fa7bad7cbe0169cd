/*
 * Removes the given user id from the group's members with a DELETE request, then runs onLeft on
 * success or shows the error otherwise.
 */
package ru.lorrolia.app.feature.groupmanage

import android.content.Context

import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.core.network.urlPart

internal suspend fun leaveGroup(
    rest: LorroliaRest,
    base: String,
    meUserId: String,
    onLeft: () -> Unit,
    context: Context,
) {
    val result = rest.delete("$base/members/${meUserId.urlPart()}")
    if (result.ok) onLeft() else showGroupToast(context, result.errorMessage)
}

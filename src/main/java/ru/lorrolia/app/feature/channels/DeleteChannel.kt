/*
 * Posts to the delete path under base; on success runs onDeleted, otherwise passes the response's
 * error message to toast.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context

import ru.lorrolia.app.core.network.LorroliaRest

internal suspend fun deleteChannel(
    rest: LorroliaRest,
    base: String,
    onDeleted: () -> Unit,
    context: Context,
) {
    val r = rest.post("$base/delete")
    if (r.ok) onDeleted() else toast(context, r.errorMessage)
}

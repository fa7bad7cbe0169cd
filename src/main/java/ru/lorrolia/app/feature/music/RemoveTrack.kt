/*
 * Removes a track through the library and shows the returned message as a toast only when it is
 * non-null.
 */
package ru.lorrolia.app.feature.music

import android.content.Context

internal suspend fun removeTrack(
    library: MusicLibrary,
    track: MusicTrack,
    context: Context,
) {
    val message = library.remove(track)
    if (message != null) {
        musicScreenToast(context, message)
    }
}

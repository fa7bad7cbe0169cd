/*
 * Saves the tracks one at a time in list order and counts the failures. It then shows one toast
 * with that count, and only if at least one save failed.
 */
package ru.lorrolia.app.feature.music

import android.content.Context

internal suspend fun saveMissingTracks(
    missing: List<MusicTrack>,
    library: MusicLibrary,
    context: Context,
) {
    var failed = 0
    missing.forEach { track ->
        if (!library.save(track)) failed++
    }
    if (failed > 0) {
        musicScreenToast(context, "Не удалось сохранить треков: $failed")
    }
}

/*
 * Renders one row of a lazy track list from the item at index, deriving saved, playable, current
 * and playing flags from the shared states. Tapping the current track toggles playback, and
 * tapping any other starts tracks.value from that track. The save toggle either removes the track
 * at once or saves it in a coroutine, with a toast if saving fails; the remove action only stores
 * the track in removing for other code to act on.
 */
package ru.lorrolia.app.feature.music

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import coil3.ImageLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

@Composable
internal fun LazyItemScope.MusicTrackItem(
    index: Int,
    items: List<MusicTrack>,
    loader: ImageLoader,
    playback: State<MusicPlayback>,
    context: Context,
    client: OkHttpClient,
    library: MusicLibrary,
    tracks: State<List<MusicTrack>>,
    coroutineScope: CoroutineScope,
    saved: State<Set<String>>,
    offline: State<Boolean>,
    downloading: State<Map<String, Float>>,
    removing: MutableState<MusicTrack?>,
) {
        val track = items[index]
        val isSaved = track.storageKey in saved.value
        // Offline only saved tracks can be played
        val playable = !offline.value || isSaved
        // A track counts as current when its storageKey matches the player's, so two entries with
        // the same key both show as current.
        val isCurrent = playback.value.storageKey == track.storageKey
        val isPlaying = isCurrent && playback.value.playing
        TrackRow(
            track = track,
            isCurrent = isCurrent,
            isPlaying = isPlaying,
            isSaved = isSaved,
            progress = downloading.value[track.storageKey],
            playable = playable,
            offline = offline.value,
            loader = loader,
            onPlay = {
                if (playback.value.storageKey == track.storageKey) {
                    LorroliaMusicPlayer.togglePlay()
                } else {
                    // The queue is the whole tracks.value list, started at this track.
                    LorroliaMusicPlayer.playList(context, client, library, tracks.value, track)
                }
            },
            onSaveToggle = {
                if (isSaved) {
                    library.removeSaved(track)
                } else {
                    // A failed save is reported, but the saved set is not changed here.
                    coroutineScope.launch {
                        if (!library.save(track)) {
                            musicScreenToast(context, "Не удалось сохранить трек")
                        }
                    }
                }
            },
            onRemove = { removing.value = track },
        )
}

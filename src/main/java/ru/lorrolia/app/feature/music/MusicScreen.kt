/*
 * «Моя музыка»: the library of the signed-in user and the shared player. The track list, the saved
 * set, the download progress and the offline and premium flags come from [MusicLibrary]; the player
 * state from [LorroliaMusicPlayer]. Tracks are added from the device through the system picker,
 * saved for offline playback one by one or all at once, and removed after a confirmation. A 403 from
 * the library means music is not granted to this account, and only a note is shown.
 */
package ru.lorrolia.app.feature.music

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import coil3.ImageLoader
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.media.LorroliaMediaUrl
import ru.lorrolia.app.core.ui.components.LorroliaMessage
import ru.lorrolia.app.core.ui.components.LorroliaScreen

/**
 * The music screen. [okHttp] is the authenticated client the player streams through; [library] is
 * the signed-in (or, from the start-up error screen, the last) account's library.
 */
@Composable
fun MusicScreen(
    library: MusicLibrary,
    okHttp: OkHttpClient,
    imageLoader: ImageLoader,
    onBack: () -> Unit,
) {
    // Every source of screen state is collected here, so any change in the library or the player
    // recomposes the screen.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tracks = library.tracks.collectAsState()
    val saved = library.saved.collectAsState()
    val offline = library.offline.collectAsState()
    val downloading = library.downloading.collectAsState()
    val premium = library.premium.collectAsState()
    val playback = LorroliaMusicPlayer.state.collectAsState()
    // The track waiting for the delete confirmation.
    val removing = remember { mutableStateOf<MusicTrack?>(null) }
    // Picked files still being uploaded; each add lowers it when it ends.
    val adding = remember { mutableIntStateOf(0) }
    // loaded separates "first refresh not finished" from "finished and empty", and the list
    // branches below rely on that difference.
    var loaded by remember { mutableStateOf(false) }

    // Keyed on library, so a different library triggers a new refresh. loaded turns true once that
    // first refresh returns.
    LaunchedEffect(library) {
        library.refresh()
        loaded = true
    }
    // The player's one-off messages are shown once and then cleared.
    LaunchedEffect(playback.value.notice) {
        // Clearing the notice turns it back to null. The effect therefore fires again when the
        // next notice arrives, even one with the same text.
        playback.value.notice?.let {
            musicScreenToast(context, it)
            LorroliaMusicPlayer.clearNotice()
        }
    }

    // A cancelled picker returns an empty list, which adds 0 and launches nothing. The counter is
    // raised for all files up front so the spinner appears at once. For example, picking 3 files
    // sets it to 3, and each upload coroutine lowers it by one when it ends.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        adding.intValue += uris.size
        uris.forEach { uri -> scope.launch { addPickedTrack(library, uri, context, adding) } }
    }

    // The offline subtitle wins over the track count.
    LorroliaScreen(
        title = "Моя музыка",
        onBack = onBack,
        subtitle = when {
            offline.value -> "Нет сети: доступны сохранённые треки"
            tracks.value.isNotEmpty() -> "Треков: ${tracks.value.size}"
            else -> null
        },
        actions = {
            // Adding needs the server, so it is offered only online and with music granted.
            if (premium.value && !offline.value) {
                if (adding.intValue > 0) {
                    CircularProgressIndicator(Modifier.size(22.dp).padding(end = 4.dp), color = LorroliaColors.PrimaryBright, strokeWidth = 2.dp)
                }
                IconButton(onClick = { picker.launch("audio/*") }) {
                    Icon(Icons.Filled.Add, contentDescription = "Добавить трек", tint = LorroliaColors.TextPrimary)
                }
            }
        },
    ) {
        val list = tracks.value
        // Branch order matters. Before the first refresh returns the spinner shows, even without
        // music granted. Once loaded, an empty list offline skips the note and shows the offline
        // message with a retry.
        when {
            // Without music granted (and with nothing cached) only the note is shown.
            !premium.value && list.isEmpty() && loaded && !offline.value ->
                LorroliaMessage("Музыка доступна с Premium и для аккаунтов уровня 2.")
            list.isEmpty() && !loaded -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
            }
            // Retry is offered only offline, where another refresh may find the network back.
            list.isEmpty() -> LorroliaMessage(
                if (offline.value) "Нет сети, а сохранённых треков пока нет." else "Пока нет треков. Добавьте музыку с телефона кнопкой «+».",
                onRetry = if (offline.value) ({ scope.launch { library.refresh() } }) else null,
            )
            else -> {
                // Play-all starts the whole current list with no chosen first track; the flag
                // picks ordered or shuffled playback.
                MusicPlayerPanel(playback.value, imageLoader, onPlayAll = { shuffled ->
                    LorroliaMusicPlayer.playList(context, okHttp, library, list, null, shuffled)
                })
                // Tracks whose storage key is not in the saved set, for example 3 of 10 when 7 are
                // saved. The button is hidden offline, since saving needs the network.
                val missing = list.filter { it.storageKey !in saved.value }
                if (missing.isNotEmpty() && !offline.value) {
                    TextButton(
                        onClick = { scope.launch { saveMissingTracks(missing, library, context) } },
                        modifier = Modifier.padding(horizontal = 8.dp),
                    ) { Text("Сохранить на телефон все (${missing.size})", color = LorroliaColors.PrimaryBright) }
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        count = list.size,
                        key = MusicTrackItemsKey({ (it as MusicTrack).storageKey }, list).let { keyOf -> { i: Int -> keyOf(i) ?: i } },
                        contentType = MusicTrackItemsContentType(MusicTrackItemsDefaultKey, list),
                    ) { index ->
                        MusicTrackItem(
                            index = index,
                            items = list,
                            loader = imageLoader,
                            playback = playback,
                            context = context,
                            client = okHttp,
                            library = library,
                            tracks = tracks,
                            coroutineScope = scope,
                            saved = saved,
                            offline = offline,
                            downloading = downloading,
                            removing = removing,
                        )
                    }
                }
            }
        }
    }

    // The dialog shows while a track is pending. Confirm clears it before launching removeTrack
    // with the captured track, so the dialog closes without waiting for the removal.
    removing.value?.let { track ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = { Text("Удалить трек?") },
            text = { Text("«${track.title}» пропадёт из вашей музыки и с телефона.") },
            confirmButton = {
                TextButton(onClick = {
                    removing.value = null
                    scope.launch { removeTrack(library, track, context) }
                }) { Text("Удалить", color = LorroliaColors.Error) }
            },
            dismissButton = {
                TextButton(onClick = { removing.value = null }) { Text("Отмена") }
            },
        )
    }
}

/** Shows a short toast from the music screen and its actions. */
internal fun musicScreenToast(context: Context, message: String) {
    // Uses the short toast duration.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * The player: cover, title and artist of the current track, a seek bar, and prev / play-pause /
 * next with shuffle and repeat. Before anything plays it offers to play the whole list.
 */
@Composable
private fun MusicPlayerPanel(state: MusicPlayback, imageLoader: ImageLoader, onPlayAll: (shuffled: Boolean) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(LorroliaColors.Glass)
            .padding(12.dp),
    ) {
        // A null storageKey means nothing is loaded, so only the two play-all buttons show.
        // return@Column ends the panel's content there.
        if (state.storageKey == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { onPlayAll(false) }) { Text("Слушать всё", color = LorroliaColors.PrimaryBright) }
                TextButton(onClick = { onPlayAll(true) }) { Text("Вперемешку", color = LorroliaColors.PrimaryBright) }
            }
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            MusicCover(state.coverKey, imageLoader, 52.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(state.title, color = LorroliaColors.TextPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                state.artist?.let {
                    Text(it, color = LorroliaColors.TextSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // While the thumb is dragged the slider follows the finger; the seek happens on release.
        var dragging by remember { mutableStateOf(false) }
        // dragValue holds the thumb position as a 0..1 fraction of the track.
        var dragValue by remember { mutableFloatStateOf(0f) }
        // A negative duration counts as 0, which disables the slider and keeps the maths below
        // from dividing by it.
        val duration = state.durationMs.coerceAtLeast(0L)
        // Progress is position over duration. For example, 90 000 of 180 000 ms gives 0.5, and
        // coerceIn stops a position past the end from overflowing the bar.
        Slider(
            value = if (dragging) dragValue else if (duration > 0) (state.positionMs.toFloat() / duration).coerceIn(0f, 1f) else 0f,
            onValueChange = { dragging = true; dragValue = it },
            onValueChangeFinished = {
                if (duration > 0) LorroliaMusicPlayer.seekTo((dragValue * duration).toLong())
                dragging = false
            },
            enabled = duration > 0,
            colors = SliderDefaults.colors(thumbColor = LorroliaColors.PrimaryBright, activeTrackColor = LorroliaColors.PrimaryBright),
        )
        Row(Modifier.fillMaxWidth()) {
            Text(musicClock(state.positionMs), color = LorroliaColors.TextSecondary, fontSize = 11.sp, modifier = Modifier.weight(1f))
            Text(musicClock(duration), color = LorroliaColors.TextSecondary, fontSize = 11.sp)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { LorroliaMusicPlayer.toggleShuffle() }) {
                Icon(Icons.Filled.Shuffle, "Перемешать", tint = if (state.shuffle) LorroliaColors.PrimaryBright else LorroliaColors.TextSecondary)
            }
            IconButton(onClick = { LorroliaMusicPlayer.previous() }) {
                Icon(Icons.Filled.SkipPrevious, "Предыдущий", tint = LorroliaColors.TextPrimary)
            }
            IconButton(
                onClick = { LorroliaMusicPlayer.togglePlay() },
                modifier = Modifier.size(52.dp).clip(CircleShape).background(LorroliaColors.PrimaryBlue),
            ) {
                // The centre button shows Pause while playing and PlayArrow otherwise.
                Icon(if (state.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (state.playing) "Пауза" else "Играть", tint = Color.White)
            }
            IconButton(onClick = { LorroliaMusicPlayer.next() }) {
                Icon(Icons.Filled.SkipNext, "Следующий", tint = LorroliaColors.TextPrimary)
            }
            IconButton(onClick = { LorroliaMusicPlayer.cycleRepeat() }) {
                // REPEAT_MODE_ONE shows RepeatOne, and the other modes show Repeat. The tint is
                // muted only for OFF, so ALL shows as a bright Repeat.
                Icon(
                    if (state.repeatMode == Player.REPEAT_MODE_ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                    "Повтор",
                    tint = if (state.repeatMode == Player.REPEAT_MODE_OFF) LorroliaColors.TextSecondary else LorroliaColors.PrimaryBright,
                )
            }
        }
    }
}

/** One track of the list: cover, title, artist and length, the save state and the delete button. */
@Composable
internal fun TrackRow(
    track: MusicTrack,
    isCurrent: Boolean,
    isPlaying: Boolean,
    isSaved: Boolean,
    progress: Float?,
    playable: Boolean,
    offline: Boolean,
    loader: ImageLoader,
    onPlay: () -> Unit,
    onSaveToggle: () -> Unit,
    onRemove: () -> Unit,
) {
    // An unplayable row ignores taps, and its title below is drawn in the disabled colour.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = playable, onClick = onPlay)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(contentAlignment = Alignment.Center) {
            MusicCover(track.coverKey, loader, 44.dp)
            // The current track gets a dark veil over its cover at 45% black, with Pause while
            // playing and PlayArrow otherwise.
            if (isCurrent) {
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.45f)).padding(10.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                track.title,
                color = when {
                    isCurrent -> LorroliaColors.PrimaryBright
                    playable -> LorroliaColors.TextPrimary
                    else -> LorroliaColors.TextDisabled
                },
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                listOfNotNull(track.artist, track.durationMs.takeIf { it > 0 }?.let(::musicClock)).joinToString(" · ").ifBlank { "Музыка" },
                color = LorroliaColors.TextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        when {
            // A non-null progress means a download is running; the ring replaces the save button
            // until it ends.
            progress != null -> CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.size(24.dp),
                color = LorroliaColors.PrimaryBright,
                strokeWidth = 2.dp,
            )
            // Saving needs the network; removing a saved copy does not.
            isSaved || !offline -> IconButton(onClick = onSaveToggle) {
                Icon(
                    if (isSaved) Icons.Filled.DownloadDone else Icons.Filled.Download,
                    contentDescription = if (isSaved) "Убрать с телефона" else "Сохранить на телефон",
                    tint = if (isSaved) LorroliaColors.PrimaryBright else LorroliaColors.TextSecondary,
                )
            }
        }
        // Deleting needs the server, so the button is hidden offline.
        if (!offline) {
            IconButton(onClick = onRemove) {
                Icon(Icons.Filled.Delete, contentDescription = "Удалить трек", tint = LorroliaColors.TextSecondary)
            }
        }
    }
}

/** A track's cover from its storage key, or a note on the brand gradient when there is none. */
@Composable
fun MusicCover(coverKey: String?, imageLoader: ImageLoader, size: Dp) {
    val url = LorroliaMediaUrl.fromStorageKey(coverKey)
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(10.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF6D28D9), Color(0xFF4F46E5)))),
        contentAlignment = Alignment.Center,
    ) {
        if (url == null) {
            Icon(Icons.Filled.MusicNote, contentDescription = null, tint = Color.White, modifier = Modifier.size(size / 2))
        } else {
            AsyncImage(
                model = url,
                contentDescription = null,
                imageLoader = imageLoader,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size),
            )
        }
    }
}

/** m:ss, e.g. 65000 ms gives "1:05". */
private fun musicClock(ms: Long): String {
    // Negative input clamps to 0:00. Minutes never roll over into hours, so 3 723 000 ms gives
    // "62:03".
    val total = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(total / 60, total % 60)
}

/*
 * Draws one music attachment in a chat as a card with a play button, a title with a subtitle and
 * progress bar, and, for Premium users, an "add to my music" button. Playback state comes from the
 * shared LorroliaMusicPlayer.state, and the card counts as current when that state's storageKey
 * equals playId. play() and save() first look for a source: a server URL or an already downloaded
 * file. If there is none, they set a pending flag and call onNeedFile. A LaunchedEffect keyed on
 * localPath runs the pending actions once the file path appears.
 */
package ru.lorrolia.app.feature.music

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.media.LorroliaMediaUrl
import java.io.File

/**
 * Карточка музыки в ленте чата + действие «В мою музыку».
 * [loading] — пока локальный файл ещё качается, [failed] — трек не удалось открыть.
 * Если файла нет ни на сервере ([storageKey] == null), ни на устройстве ([localPath] == null),
 * запрашивается скачивание (колбэк [onNeedFile]), и действие выполнится автоматически после загрузки.
 */
@Composable
fun ChatMusicCard(
    playId: String,
    title: String,
    artist: String?,
    durationMs: Long?,
    storageKey: String?,
    localPath: String?,
    mime: String?,
    name: String?,
    loading: Boolean = false,
    failed: Boolean = false,
    onNeedFile: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The cast throws if the application object is not a LorroliaApplication.
    val app = context.applicationContext as LorroliaApplication
    val scope = rememberCoroutineScope()
    val userId = app.signedInUserId
    // Keyed on userId, so a new library is taken when the signed-in user changes; it is null when
    // nobody is signed in, which also hides the save button.
    val library = remember(userId) { userId?.let { app.musicLibrary(it) } }
    val isPremium = library?.premium?.collectAsState()?.value == true
    val tracks = library?.tracks?.collectAsState()?.value
    val state by LorroliaMusicPlayer.state.collectAsState()
    // Matches the player state against playId, not against the storageKey parameter.
    val isCurrent = state.storageKey == playId
    val isPlaying = isCurrent && state.playing
    // Отложенное действие, ждущее скачивания файла.
    var wantPlay by remember { mutableStateOf(false) }
    var wantSave by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // Saveable and keyed by playId, so the check mark survives recreation and shows before the
    // library's track list catches up; a different playId resets it.
    var addedLocally by rememberSaveable(playId) { mutableStateOf(false) }
    // Library membership is matched by storageKey only, so a track added from a local file alone
    // is recognised here only through addedLocally.
    val inLibrary = addedLocally || (storageKey != null && tracks != null && tracks.any { it.storageKey == storageKey })

    /** Запустить в общем плеере; если файла ещё нет — запросить скачивание и повторить после него. */
    fun play() {
        // Returns null only when there is no usable server URL and no local path.
        val uri = playUri(storageKey, localPath)
        if (uri == null) {
            wantPlay = true
            onNeedFile?.invoke()
            return
        }
        // Reached only with a resolved URI, so a retry from the localPath effect cannot loop back
        // into another download request.
        LorroliaMusicPlayer.playSingle(context, app.authenticatedOkHttp, playId, uri, title, artist)
    }

    /**
     * Добавить в «Мою музыку». Достаточно серверного [storageKey] или уже скачанного [localPath];
     * если нет ни того, ни другого — запрашиваем скачивание и повторяем после него.
     */
    fun save() {
        // Without a signed-in user's library there is nowhere to save, so the call does nothing.
        val lib = library ?: return
        // Unlike play(), either source is enough here, because addFromChat accepts a server key or
        // a local file.
        if (storageKey == null && localPath == null) {
            wantSave = true
            onNeedFile?.invoke()
            return
        }
        // Disables the save button and swaps its icon for a spinner until the coroutine finishes.
        saving = true
        scope.launch {
            val err = lib.addFromChat(
                storageKey = storageKey, // серверный URL — без скачивания (если есть)
                localFile = localPath?.let(::File), // либо уже скачанный файл
                title = title,
                artist = artist,
                durationMs = durationMs,
                mime = mime,
                name = name,
            )
            saving = false
            // A null result means success; any non-null result is shown as the toast text instead
            // of the success message.
            if (err == null) addedLocally = true
            Toast.makeText(context, err ?: "Добавлено в «Мою музыку»", Toast.LENGTH_SHORT).show()
        }
    }

    // Музыку страницы «Музыка» подгружаем здесь, иначе карточка не знает, добавлен ли уже трек.
    LaunchedEffect(library) { library?.refreshOnce() }
    // Когда файл доскачался — выполнить отложенное действие.
    LaunchedEffect(localPath) {
        // Also runs on first composition, when both flags are still false. When both actions were
        // requested, play runs before save, and the flags are cleared first so each runs once.
        if (localPath != null) {
            if (wantPlay) {
                wantPlay = false
                play()
            }
            if (wantSave) {
                wantSave = false
                save()
            }
        }
    }

    // Prefers the player's duration while this card is current and it is known. Example: current
    // with state.durationMs = 0 and durationMs = 180000 gives 180000; neither known gives 0.
    val shownDuration = when {
        isCurrent && state.durationMs > 0L -> state.durationMs
        durationMs != null -> durationMs
        else -> 0L
    }

    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LorroliaColors.Glass)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Круглая кнопка play/pause — в фирменном цвете.
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(LorroliaColors.PrimaryBlue)
                .clickable(enabled = !loading, onClick = { play() }),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner shows only for a download this card asked for; a download started
            // elsewhere keeps the plain icon, with the click still disabled.
            if (loading && (wantPlay || wantSave)) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Пауза" else "Слушать",
                    tint = Color.White,
                )
            }
        }

        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Decorative icon, so it has no content description.
                Image(painterResource(R.drawable.attach_music), null, Modifier.size(16.dp))
                Text(
                    title,
                    color = LorroliaColors.TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }
            // An error wins over everything else. Example: current, positionMs 65000,
            // shownDuration 200000 gives "1:05 / 3:20". Otherwise artist and a positive duration
            // are joined with " · ", falling back to "Музыка" when both are absent or blank.
            val subtitle = when {
                failed -> "Не удалось открыть трек"
                isCurrent && shownDuration > 0L -> "${clock(state.positionMs)} / ${clock(shownDuration)}"
                else -> listOfNotNull(artist, durationMs?.takeIf { it > 0 }?.let(::clock)).joinToString(" · ").ifBlank { "Музыка" }
            }
            Text(
                subtitle,
                color = if (failed) Color(0xFFFF8A8A) else LorroliaColors.TextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Shown only when a positive duration is known, so the division below never divides by
            // zero; coerceIn keeps progress in 0..1 if the position overshoots.
            if (isCurrent && shownDuration > 0L) {
                LinearProgressIndicator(
                    progress = { (state.positionMs.toFloat() / shownDuration.toFloat()).coerceIn(0f, 1f) },
                    color = LorroliaColors.PrimaryBright,
                    trackColor = Color.White.copy(alpha = 0.12f),
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(3.dp),
                )
            }
        }

        // Добавить в «Мою музыку» (кнопка рядом с треком) — только для Premium.
        if (isPremium && library != null) {
            // Not clickable while a save is running or once the track is in the library.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(enabled = !saving && !inLibrary, onClick = { save() }),
                contentAlignment = Alignment.Center,
            ) {
                if (saving) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = LorroliaColors.PrimaryBright, strokeWidth = 2.dp)
                } else {
                    Icon(
                        imageVector = if (inLibrary) Icons.Filled.Check else Icons.Filled.PlaylistAdd,
                        contentDescription = if (inLibrary) "Уже в моей музыке" else "В мою музыку",
                        tint = if (inLibrary) LorroliaColors.TextSecondary else LorroliaColors.PrimaryBright,
                    )
                }
            }
        }
    }
}

/** Куда проигрывать: серверный URL или локальный файл. */
private fun playUri(storageKey: String?, localPath: String?): Uri? {
    // A server URL is preferred; if fromStorageKey yields null, the local file is tried next.
    if (storageKey != null)
        LorroliaMediaUrl.fromStorageKey(storageKey)?.let { return Uri.parse(it) }
    if (localPath != null)
        return Uri.fromFile(File(localPath))
    return null
}

private fun clock(ms: Long): String {
    // Whole seconds with negatives clamped to 0, minutes not wrapped into hours. Example: 125900
    // ms gives 125 s and "2:05"; 3700000 ms gives "61:40".
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/*
 * Plays Sparks melodies and gift voice notes through one shared MediaPlayer, while the playing
 * StateFlow holds the path that is sounding or loading so every button can show play or pause.
 * Melody buttons call toggle, which streams straight from the Sparks URL. Voice buttons call
 * toggleVoice, which first downloads the file into the app cache on an IO coroutine and then plays
 * it from disk on the main thread. Every start calls stop first, so at most one player is live.
 */
package ru.lorrolia.app.feature.sparks

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.design.LorroliaColors

/** One shared player for Sparks melodies and gift voice previews. */
object SparksMelody {
    /**
     * Set in play and cleared in stop, so each track gets a fresh MediaPlayer.
     */
    private var player: MediaPlayer? = null
    val playing = MutableStateFlow<String?>(null)  // playing audio path

    /**
     * Tapping the path already playing stops it; any other path stops the current track and
     * streams the new one.
     */
    fun toggle(audioPath: String) {
        if (playing.value == audioPath) { stop(); return }
        stop()
        play(audioPath, Sparks.url(audioPath))
    }

    fun toggleVoice(context: Context, path: String) {
        if (playing.value == path) {
            stop()
            return
        }
        stop()
        // Set before the download so the button shows pause at once; the check after the download
        // uses it to see whether the user tapped away meanwhile.
        playing.value = path
        val app = context.applicationContext as LorroliaApplication
        CoroutineScope(Dispatchers.IO).launch {
            // The name comes from the path's hashCode, so repeated taps on one path reuse the same
            // downloaded file.
            val cached = File(app.cacheDir, "gift-voice-${path.hashCode()}.audio")
            // A nonempty cached file counts as ready with no request; otherwise the result is the
            // rename's outcome, and a failed response or any thrown error gives false.
            val ready = cached.exists() && cached.length() > 0 || runCatching {
                val req = Request.Builder().url(Sparks.url(path)).build()
                app.authenticatedOkHttp.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@runCatching false
                    // Written to a separate file first so the cache name only ever holds a whole download.
                    val tmp = File.createTempFile("gift-voice-", ".part", app.cacheDir)
                    try {
                        tmp.outputStream().use { out -> r.body?.byteStream()?.copyTo(out) }
                        tmp.renameTo(cached)
                    } finally {
                        // After a successful rename the temp file is already gone, so this only
                        // removes leftovers of a failed copy or rename.
                        tmp.delete()
                    }
                }
            }.getOrDefault(false)
            withContext(Dispatchers.Main) {
                // If stop or another track ran during the download, playing no longer equals path
                // and the result is dropped without touching the player.
                if (playing.value != path) return@withContext
                if (ready) play(path, cached.absolutePath) else stop()
            }
        }
    }

    /**
     * key is what playing reports, source is what MediaPlayer opens: a URL for melodies, a cache
     * file path for voices.
     */
    private fun play(key: String, source: String) {
        val p = MediaPlayer().also { player = it }
        playing.value = key
        // Any exception during setup, such as an unreadable source, clears the player and state
        // through stop.
        runCatching {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            p.setDataSource(source)
            // prepareAsync returns at once, so playback only begins in this callback; completion
            // and errors both end in stop.
            p.setOnPreparedListener { it.start() }
            p.setOnCompletionListener { stop() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            p.setOnErrorListener { _, _, _ -> stop(); true }
            p.prepareAsync()
        }.onFailure { stop() }
    }

    fun stop() {
        // Each call on the old player is guarded on its own, so release still runs if stop throws;
        // clearing playing resets every button.
        player?.let { runCatching { it.stop() }; runCatching { it.release() } }
        player = null
        playing.value = null
    }
}

/**
 * Кнопка воспроизведения мелодии по [audioPath].
 * При уходе кнопки из композиции играющий трек останавливается.
 */
@Composable
fun SparksMelodyButton(audioPath: String, modifier: Modifier = Modifier) {
    val playingPath by SparksMelody.playing.collectAsState()
    val isPlaying = playingPath == audioPath
    // Keyed on audioPath: leaving composition or switching path stops playback only when this
    // button's own path is the one playing.
    DisposableEffect(audioPath) {
        onDispose { if (SparksMelody.playing.value == audioPath) SparksMelody.stop() }
    }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, Sparks.RarityRare.copy(alpha = 0.7f), RoundedCornerShape(20.dp))
            .clickable { SparksMelody.toggle(audioPath) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Sparks.RarityRare,
        )
        Text(
            text = if (isPlaying) "Пауза" else "Мелодия",
            color = Sparks.RarityRare,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}

/** Кнопка воспроизведения голосовой заметки */
@Composable
fun SparksVoiceButton(path: String, durationMs: Int?, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val playingPath by SparksMelody.playing.collectAsState()
    val isPlaying = playingPath == path
    DisposableEffect(path) {
        onDispose { if (SparksMelody.playing.value == path) SparksMelody.stop() }
    }
    // Длительность в секундах с округлением до ближайшей
    val sec = ((durationMs ?: 0) + 500) / 1000
    val c = LorroliaColors.PrimaryBright
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, c.copy(alpha = 0.7f), RoundedCornerShape(20.dp))
            .clickable { SparksMelody.toggleVoice(ctx, path) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp), tint = c,
        )
        // Time shows as minutes:seconds with two-digit seconds: sec 75 gives 1:15, sec 5 gives
        // 0:05.
        Text(
            "${if (isPlaying) "Пауза" else "Голосовое"}${if (sec > 0) " · ${sec / 60}:${(sec % 60).toString().padStart(2, '0')}" else ""}",
            color = c, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp),
        )
    }
}

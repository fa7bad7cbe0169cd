package ru.lorrolia.app.feature.sparks

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.lorrolia.app.LorroliaApplication

/** One shared player for Sparks melodies and gift voice previews. */
object SparksMelody {
    private var player: MediaPlayer? = null
    val playing = MutableStateFlow<String?>(null)  // playing audio path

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
        // Set before the download so the path counts as playing while it loads, and a stop or a
        // new toggle during the download replaces it.
        playing.value = path
        val app = context.applicationContext as LorroliaApplication
        CoroutineScope(Dispatchers.IO).launch {
            // A non-empty cached file is reused; a failed or non-successful request leaves ready
            // false and ends in stop().
            val cached = File(app.cacheDir, "gift-voice-${path.hashCode()}.audio")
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
                        tmp.delete()
                    }
                }
            }.getOrDefault(false)
            withContext(Dispatchers.Main) {
                // Drops the result if playback was stopped or switched while downloading.
                if (playing.value != path) return@withContext
                if (ready) play(path, cached.absolutePath) else stop()
            }
        }
    }

    private fun play(key: String, source: String) {
        // Stored before setup so stop() can release this player if setup throws.
        val p = MediaPlayer().also { player = it }
        playing.value = key
        runCatching {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            p.setDataSource(source)
            p.setOnPreparedListener { it.start() }
            p.setOnCompletionListener { stop() }
            // Returning true marks the error as handled.
            p.setOnErrorListener { _, _, _ -> stop(); true }
            p.prepareAsync()
        }.onFailure { stop() }
    }

    fun stop() {
        // Each call is wrapped separately so release still runs when stop throws in an unprepared
        // state.
        player?.let { runCatching { it.stop() }; runCatching { it.release() } }
        player = null
        playing.value = null
    }
}

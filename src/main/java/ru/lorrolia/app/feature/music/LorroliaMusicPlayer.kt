package ru.lorrolia.app.feature.music

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import ru.lorrolia.app.core.media.LorroliaMediaUrl

/**
 * Единый плеер Музыки на ExoPlayer.
 *
 * Уведомление и управление с экрана блокировки — через [LorroliaMusicService].
 */
object LorroliaMusicPlayer {

    private var appContext: Context? = null

    private val main = Handler(Looper.getMainLooper())

    /**
     * Publishes every 500 ms while playing so positionMs advances, and stops rescheduling once
     * playback stops.
     */
    private val ticker = object : Runnable {
        override fun run() {
            publish()
            if (player?.isPlaying == true) {
                main.postDelayed(this, 500)
            }
        }
    }

    /**
     * Holds the future from buildAsync. Only its non-null check is used, so the service is
     * connected once per process.
     */
    private var controller: Any? = null

    /**
     * storage-ключ -> coverKey, актуально только для текущего списка.
     */
    private var covers: Map<String, String?> = emptyMap()

    /**
     * Сколько треков подряд не удалось воспроизвести.
     */
    private var errorStreak = 0

    /**
     * Снимок состояния плеера для UI.
     */
    private val _state = MutableStateFlow(MusicPlayback())
    val state: StateFlow<MusicPlayback> = _state.asStateFlow()

    /**
     * Ленивый синглтон плеера: создаётся при первом запуске с переданным
     * [client] (для OkHttp-загрузки стриминга).
     */
    fun get(context: Context, client: OkHttpClient): ExoPlayer {
        // The client is used only on the first call; later calls return the existing player
        // unchanged.
        player?.let { return it }
        val app = context.applicationContext
        appContext = app

        val dataSourceFactory = DefaultDataSource.Factory(
            app,
            OkHttpDataSource.Factory(client),
        )

        // The true flag lets ExoPlayer handle audio focus for this player.
        val p = ExoPlayer.Builder(app)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            // Пауза при отключении наушников (BECOMING_NOISY).
            .setHandleAudioBecomingNoisy(true)
            // Держим wake lock и Wi-Fi lock во время воспроизведения по сети.
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        p.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                publish()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Removing before posting keeps a single ticker chain even if playing toggles
                // quickly.
                main.removeCallbacks(ticker)
                if (isPlaying) main.post(ticker)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) errorStreak = 0
            }

            override fun onPlayerError(error: PlaybackException) {
                val pl = player ?: return
                _state.value = _state.value.copy(
                    notice = "Не удалось воспроизвести трек",
                )
                errorStreak++
                // On the last item, or once every item has failed in a row, only the notice is set
                // and playback is not resumed.
                if (pl.hasNextMediaItem() && errorStreak < pl.mediaItemCount) {
                    // Упавший трек не должен ронять весь плейлист.
                    pl.seekToNextMediaItem()
                    pl.prepare()
                    pl.play()
                }
            }
        })
        player = p
        return p
    }

    /** Сливает снимок плеера в публичный [state]. Вызывать в main-потоке. */
    private fun publish() {
        // Nothing is published before the first get creates the player.
        val pl = player ?: return
        val item = pl.currentMediaItem

        _state.value = _state.value.copy(
            storageKey = item?.mediaId,
            title = item?.mediaMetadata?.title?.toString().orEmpty(),
            artist = item?.mediaMetadata?.artist?.toString(),
            // Обложка — coverKey из текущего списка по storage-ключу.
            coverKey = item?.mediaId?.let { covers[it] },
            playing = pl.isPlaying || (pl.playWhenReady && pl.playbackState == Player.STATE_BUFFERING),
            positionMs = pl.currentPosition.coerceAtLeast(0),
            durationMs = pl.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L,
            shuffle = pl.shuffleModeEnabled,
            repeatMode = pl.repeatMode,
        )
    }

    /**
     * Играет список с [start] первым треком.
     */
    fun playList(
        context: Context,
        client: OkHttpClient,
        library: MusicLibrary,
        tracks: List<MusicTrack>,
        start: MusicTrack?,
        /** true — всегда включить шаффл; иначе текущий режим не меняется. */
        shuffled: Boolean = false,
    ) {
        // Оффлайн: играем только сохранённые на телефоне треки.
        val playable = if (library.offline.value) tracks.filter { library.isSaved(it) } else tracks
        if (playable.isEmpty()) {
            _state.value = _state.value.copy(notice = "Нет треков, сохранённых на телефоне")
            return
        }
        val p = get(context, client)
        // The covers map is replaced before setMediaItems, so events from the new list look up the
        // new covers.
        covers = playable.associate { it.storageKey to it.coverKey }
        // Tracks with no usable local file and no parseable URL are dropped, so items can be
        // shorter than playable.
        val items = playable.mapNotNull { track ->
            val file = library.fileFor(track)
            val uri = when {
                // A saved flag alone isn't enough; if the file is gone, the track streams from its
                // storage URL.
                library.isSaved(track) && file.exists() -> Uri.fromFile(file)
                else -> LorroliaMediaUrl.fromStorageKey(track.storageKey)?.let(Uri::parse)
            } ?: return@mapNotNull null
            MediaItem.Builder()
                .setMediaId(track.storageKey)
                .setUri(uri)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(track.title)
                        .setArtist(track.artist)
                        .setAlbumTitle(track.album)
                        .build(),
                )
                .build()
        }
        // Falls back to index 0 when start is null or was filtered out (offline or no URI).
        val startIndex = start?.let { s ->
            items.indexOfFirst { it.mediaId == s.storageKey }
        }?.takeIf { it >= 0 } ?: 0

        // Шаффл включается при shuffled, иначе остаётся как был.
        p.shuffleModeEnabled = shuffled || p.shuffleModeEnabled
        errorStreak = 0
        p.setMediaItems(items, startIndex, 0L)
        p.prepare()
        p.play()
        connectService(context)
    }

    /** Подключает контроллер к [LorroliaMusicService] один раз. */
    private fun connectService(context: Context) {
        if (controller != null) return
        val app = context.applicationContext
        controller = MediaController.Builder(
            app,
            SessionToken(app, ComponentName(app, LorroliaMusicService::class.java)),
        ).buildAsync()
    }

    /** Один трек без списка. */
    fun playSingle(
        context: Context,
        client: OkHttpClient,
        id: String,
        uri: Uri,
        title: String,
        artist: String?,
    ) {
        val p = get(context, client)
        // Если этот трек уже играет - не сбрасываем, а делаем toggle паузы.
        if (p.currentMediaItem?.mediaId == id) {
            // An ended track is rewound first, so the toggle plays it from 0 instead of staying at
            // the end.
            if (p.playbackState == Player.STATE_ENDED) p.seekTo(0L)
            togglePlay()
            return
        }
        // Без списка обложки нет.
        covers = emptyMap()
        p.setMediaItem(
            MediaItem.Builder()
                .setMediaId(id)
                .setUri(uri)
                .setMediaMetadata(
                    MediaMetadata.Builder().setTitle(title).setArtist(artist).build(),
                )
                .build(),
        )
        p.prepare()
        p.play()
        connectService(context)
    }

    fun togglePlay() {
        val p = player ?: return
        if (p.isPlaying) p.pause() else p.play()
    }

    /**
     * Does nothing on the last item.
     */
    fun next() { player?.takeIf { it.hasNextMediaItem() }?.seekToNextMediaItem() }

    /**
     * Depending on the current position, this may restart the current track instead of moving
     * back.
     */
    fun previous() { player?.seekToPrevious() }

    fun seekTo(positionMs: Long) {
        player?.seekTo(positionMs)
        // Published at once so the UI shows the new position without waiting for player events.
        publish()
    }

    fun toggleShuffle() {
        player?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
        publish()
    }

    /** Цикл off -> all -> one -> off. */
    fun cycleRepeat() {
        val p = player ?: return
        p.repeatMode = when (p.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        publish()
    }

    /** Убирает разовое сообщение плеера после показа. */
    fun clearNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    /** Пауза на время звонка. */
    fun pauseForCall() { main.post { player?.pause() } }

    /** Полный стоп: очищает плейлист и состояние. */
    fun stop() {
        main.post {
            player?.stop()
            player?.clearMediaItems()
            covers = emptyMap()
            // Resets every field, including notice and shuffle/repeat display, to defaults.
            _state.value = MusicPlayback()
        }
    }

    private var player: ExoPlayer? = null
}

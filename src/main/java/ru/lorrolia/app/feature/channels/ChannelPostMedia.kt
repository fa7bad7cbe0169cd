/*
 * Renders the attachments of a channel post from their JSON descriptions. Each attachment is first
 * sorted into video, photo or file by channelMediaType, then drawn by the matching composable.
 * ChannelPostMedia stacks the attachments in a column and can cover them with a spoiler panel
 * until the user taps it. Each video gets its own ExoPlayer, which streams through the
 * application's authenticated OkHttp client and turns into a plain file link if playback fails.
 */
package ru.lorrolia.app.feature.channels

import android.content.Intent
import android.net.Uri
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil3.ImageLoader
import coil3.compose.AsyncImage
import org.json.JSONObject
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.media.LorroliaMediaUrl
import ru.lorrolia.app.core.network.str

/**
 * The checks run in order, so a "video/" mime wins even when kind says "photo". Missing fields
 * become empty strings, match nothing and fall through to File. For example, kind "photo_video"
 * with name "Clip.MOV" is lowercased to "clip.mov" and gives Video.
 */
fun channelMediaType(item: JSONObject): ChannelMediaType {
    val kind = item.str("kind").orEmpty().lowercase()
    val mime = item.str("mime").orEmpty().lowercase()
    val name = item.str("name").orEmpty().lowercase()
    return when {
        mime.startsWith("video/") || kind == "video" -> ChannelMediaType.Video
        mime.startsWith("image/") || kind == "photo" || kind == "image" -> ChannelMediaType.Photo
        // The regex is anchored at the end of the name, so "a.mp4.jpg" does not match and stays a
        // Photo.
        kind == "photo_video" && Regex("\\.(mp4|mov|webm|m4v|3gp)$").containsMatchIn(name) -> ChannelMediaType.Video
        kind == "photo_video" -> ChannelMediaType.Photo
        else -> ChannelMediaType.File
    }
}

@Composable
fun ChannelPostMedia(items: List<JSONObject>, spoiler: Boolean, imageLoader: ImageLoader) {
    if (items.isEmpty()) return
    // The state is keyed on spoiler, so a change of the flag resets the cover to the new value. A
    // tap reveals the media for as long as the flag stays the same.
    val hidden = remember(spoiler) { mutableStateOf(spoiler) }
    Box(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            items.forEach { item ->
                val key = item.str("storageKey") ?: return@forEach
                when (channelMediaType(item)) {
                    ChannelMediaType.Video -> ChannelPostVideo(key)
                    ChannelMediaType.Photo -> AsyncImage(
                        model = LorroliaMediaUrl.fromStorageKey(key),
                        contentDescription = "Фото",
                        imageLoader = imageLoader,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp),
                        contentScale = ContentScale.FillWidth,
                    )
                    ChannelMediaType.File -> ChannelPostFile(key, item.str("name"))
                }
            }
        }
        // The cover is declared after the column inside the same Box, so it is drawn on top.
        // matchParentSize makes it span the whole stack of media.
        if (hidden.value) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color(0xFF1B2036))
                    .clickable { hidden.value = false },
                contentAlignment = Alignment.Center,
            ) { Text("Спойлер · нажмите, чтобы открыть", color = LorroliaColors.TextSecondary, fontSize = 13.sp) }
        }
    }
}

@Composable
private fun ChannelPostVideo(storageKey: String) {
    val context = LocalContext.current
    val app = context.applicationContext as LorroliaApplication
    // If no URL can be built, nothing is drawn for this video.
    val url = remember(storageKey) { LorroliaMediaUrl.fromStorageKey(storageKey) } ?: return
    // The ratio starts at 16:9 and is replaced once the player reports the real frame size.
    val aspectRatio = remember(storageKey) { mutableFloatStateOf(16f / 9f) }
    val playing = remember(storageKey) { mutableStateOf(false) }
    val failed = remember(storageKey) { mutableStateOf(false) }
    // One player is built per storage key. It is prepared with playWhenReady off, so media loads
    // without starting playback. DefaultDataSource handles local URI schemes itself and sends
    // network reads through the OkHttp factory.
    val player = remember(storageKey) {
        ExoPlayer.Builder(app)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(app, OkHttpDataSource.Factory(app.authenticatedOkHttp)),
                ),
            )
            .build()
            .apply {
                repeatMode = Player.REPEAT_MODE_OFF
                setMediaItem(MediaItem.fromUri(url))
                playWhenReady = false
                prepare()
            }
    }
    // When the composable leaves composition or the key changes, onDispose removes the listener
    // and releases the player, which frees its decoder.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(size: VideoSize) {
                if (size.width > 0 && size.height > 0) {
                    // Keep extreme video shapes within a sensible display ratio
                    aspectRatio.floatValue = (size.width * size.pixelWidthHeightRatio / size.height).coerceIn(0.56f, 2.4f)
                }
            }

            override fun onIsPlayingChanged(value: Boolean) { playing.value = value }
            override fun onPlaybackStateChanged(state: Int) {
                // After the end of the clip, the player pauses and rewinds to 0. The play icon
                // then comes back, and the next tap starts the clip again from the beginning.
                if (state == Player.STATE_ENDED) {
                    player.pause()
                    player.seekTo(0)
                }
            }

            // Any playback error switches this slot to the file-link fallback below.
            override fun onPlayerError(error: PlaybackException) { failed.value = true }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    if (failed.value) {
        ChannelPostFile(storageKey, "Видео")
        return
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio.floatValue)
            .background(Color.Black)
            .clickable { if (player.isPlaying) player.pause() else player.play() },
        contentAlignment = Alignment.Center,
    ) {
        // The factory runs once per view, and it attaches the TextureView to the player as its
        // render target.
        AndroidView(
            factory = { viewContext -> TextureView(viewContext).also(player::setVideoTextureView) },
            modifier = Modifier.fillMaxSize(),
        )
        // The overlay shows whenever the player reports that it is not playing.
        if (!playing.value) {
            Box(Modifier.size(56.dp).background(Color.Black.copy(alpha = 0.55f), CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.PlayArrow, contentDescription = "Смотреть видео", Modifier.size(34.dp), Color.White)
            }
        }
    }
}

@Composable
private fun ChannelPostFile(storageKey: String, name: String?) {
    val context = LocalContext.current
    Text(
        text = "📎 ${name ?: "Вложение"}",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp).clickable {
            // runCatching swallows any failure to start the viewer, such as the case where no
            // activity can handle the URL.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LorroliaMediaUrl.fromStorageKey(storageKey)))) }
        },
        color = LorroliaColors.PrimaryBright,
        fontWeight = FontWeight.Medium,
    )
}

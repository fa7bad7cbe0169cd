/*
 * Renders the media part of one direct-message bubble: it splits the message's attachments into a
 * photo grid and a column of other cards, then appends the caption. Photos go into a FlowRow, with
 * plaintext images before encrypted ones. Other items become info cards, music cards, voice
 * players or encrypted attachment cards. Encrypted items read their progress from the caller's
 * e2eeMediaStates map, keyed by mediaId. They ask the caller to fetch or retry through callbacks,
 * so the caller owns all download and decrypt state. Photo tiles start at a 4:3 size and resize
 * once the decoded image reports its pixel size.
 */
package ru.lorrolia.app.feature.dm.components

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import coil3.ImageLoader
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import coil3.size.Size
import java.io.File
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.media.LorroliaMediaUrl
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState
import ru.lorrolia.app.data.e2ee.media.E2eeMediaOpenHelper
import ru.lorrolia.app.data.voice.VoicePlaybackUiState
import ru.lorrolia.app.feature.dm.DmBubbleImageLayout
import ru.lorrolia.app.feature.dm.DmDeliveryState
import ru.lorrolia.app.feature.dm.DmImageViewerSource
import ru.lorrolia.app.feature.dm.DmImageViewerState
import ru.lorrolia.app.feature.dm.DmMediaUiItem
import ru.lorrolia.app.feature.music.ChatMusicCard

@Composable
fun DmMediaContent(
    messageId: String,
    items: List<DmMediaUiItem>,
    caption: String?,
    imageLoader: ImageLoader,
    e2eeMediaStates: Map<String, E2eeMediaLoadState> = emptyMap(),
    accountScopedCacheKey: String = "",
    onEnsureE2eeMedia: (String) -> Unit = {},
    onRetryE2eeMedia: (String) -> Unit = {},
    onOpenImage: (DmImageViewerState) -> Unit = {},
    voicePlayback: VoicePlaybackUiState = VoicePlaybackUiState.Idle,
    onVoicePlayPause: (mediaId: String, durationMs: Long?) -> Unit = { _, _ -> },
    onVoiceSeek: (mediaId: String, position01: Float) -> Unit = { _, _ -> },
    timeOverlay: TimeOverlay? = null,
    modifier: Modifier = Modifier,
) {
    // Items are split into three groups. Plaintext images and encrypted photos are drawn in the
    // grid. Everything else goes to otherItems, which is drawn as cards below the grid. An
    // encrypted item with isPhoto false, such as music or voice, lands in otherItems.
    val plaintextImages = items.filterIsInstance<DmMediaUiItem.Image>()
    val e2eePhotos = items.filterIsInstance<DmMediaUiItem.E2ee>().filter { it.isPhoto }
    val otherItems = items.filterNot {
        it is DmMediaUiItem.Image || (it is DmMediaUiItem.E2ee && it.isPhoto)
    }
    // Only photos, no caption: wrap the content width and draw the time over the last photo.
    val isSinglePhoto = otherItems.isEmpty() && caption.isNullOrBlank() &&
        (plaintextImages.isNotEmpty() || e2eePhotos.isNotEmpty())
    // Every photo tile is sized against 72% of the screen width, so a 400dp-wide screen gives a
    // 288dp limit.
    val maxBubbleWidth = LocalConfiguration.current.screenWidthDp.dp * 0.72f
    // When the bubble holds only photos, the column wraps to the width of the tiles instead of
    // stretching, so the bubble hugs the images.
    val photosModifier = if (isSinglePhoto) {
        Modifier.wrapContentWidth()
    } else {
        Modifier.fillMaxWidth()
    }

    // The caller's modifier is applied first and the width rule is chained after it.
    Column(
        modifier = modifier.then(photosModifier),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The grid is skipped entirely when there are no photos of either kind, so no empty row or
        // spacing is added.
        if (plaintextImages.isNotEmpty() || e2eePhotos.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Because encrypted photos are drawn after plaintext ones, the last plaintext
                // image carries the time only when there are no encrypted photos. Otherwise the
                // time goes on the last encrypted photo. For two plaintext images and one
                // encrypted photo, only the encrypted tile at index 0 gets it.
                plaintextImages.forEachIndexed { index, image ->
                    DmImagePreview(
                        storageKey = image.storageKey,
                        imageLoader = imageLoader,
                        maxBubbleWidth = maxBubbleWidth,
                        timeOverlay = if (isSinglePhoto && index == plaintextImages.lastIndex &&
                            e2eePhotos.isEmpty()
                        ) {
                            timeOverlay
                        } else {
                            null
                        },
                        onOpen = {
                            onOpenImage(
                                DmImageViewerState(
                                    messageId = messageId,
                                    imageKey = "pt:${image.storageKey}",
                                    source = DmImageViewerSource.Plaintext(image.storageKey),
                                ),
                            )
                        },
                    )
                }
                // An item that has no entry in the state map yet is treated as ReadyToLoad. Its
                // preview then asks the caller to fetch it on first composition.
                e2eePhotos.forEachIndexed { index, item ->
                    val state = e2eeMediaStates[item.mediaId] ?: E2eeMediaLoadState.ReadyToLoad
                    DmE2eePhotoPreview(
                        item = item,
                        state = state,
                        imageLoader = imageLoader,
                        accountScopedCacheKey = accountScopedCacheKey,
                        maxBubbleWidth = maxBubbleWidth,
                        timeOverlay = if (isSinglePhoto && index == e2eePhotos.lastIndex) {
                            timeOverlay
                        } else {
                            null
                        },
                        onEnsure = { onEnsureE2eeMedia(item.mediaId) },
                        onRetry = { onRetryE2eeMedia(item.mediaId) },
                        onOpen = {
                            onOpenImage(
                                DmImageViewerState(
                                    messageId = messageId,
                                    imageKey = item.mediaId,
                                    source = DmImageViewerSource.E2ee(item.mediaId),
                                    displayName = item.displayName,
                                ),
                            )
                        },
                    )
                }
            }
        }
        // otherItems never contains an Image, so the Image branch below exists only to make the
        // when exhaustive.
        otherItems.forEach { item ->
            when (item) {
                is DmMediaUiItem.Video -> MediaInfoCard(
                    icon = { Icon(Icons.Filled.Videocam, null, tint = LorroliaColors.PrimaryBright) },
                    title = item.name ?: "Видео",
                    subtitle = item.sizeLabel,
                )
                is DmMediaUiItem.Voice -> MediaInfoCard(
                    icon = { Icon(Icons.Filled.Mic, null, tint = LorroliaColors.PrimaryBright) },
                    title = "Голосовое сообщение",
                    subtitle = item.durationLabel,
                )
                is DmMediaUiItem.Audio -> {
                    // Audio with no storage key falls back to a play id built from the message id.
                    val cacheKey = item.storageKey ?: "$messageId:audio"
                    ChatMusicCard(
                        playId = cacheKey,
                        title = item.title ?: "Музыка",
                        artist = item.artist,
                        durationMs = item.durationMs,
                        storageKey = item.storageKey,
                        localPath = null,
                        mime = item.mime,
                        name = item.name,
                    )
                }
                is DmMediaUiItem.File -> MediaInfoCard(
                    icon = { Icon(Icons.Filled.Description, null, tint = LorroliaColors.PrimaryBright) },
                    title = item.name ?: "Файл",
                    subtitle = item.sizeLabel,
                )
                is DmMediaUiItem.E2ee -> {
                    val state = e2eeMediaStates[item.mediaId] ?: E2eeMediaLoadState.ReadyToLoad
                    // The checks run in order: music first, then voice, then a generic card. An
                    // item flagged as both music and voice is shown as music.
                    when {
                        item.isMusic -> {
                            // The decrypted path stays null until the state is ReadyFile or
                            // ReadyBytes. Until then the music card gets only the loading and
                            // failed flags and can request the file through onNeedFile.
                            val decryptedPath = rememberDecryptedFile(item.mediaId, state)
                            ChatMusicCard(
                                playId = item.mediaId,
                                title = item.audioTitle ?: item.displayName?.substringBeforeLast('.')
                                    ?: "Музыка",
                                artist = item.audioArtist,
                                durationMs = null,
                                storageKey = null,
                                localPath = decryptedPath,
                                mime = item.mime,
                                name = item.displayName,
                                loading = state == E2eeMediaLoadState.Downloading ||
                                    state == E2eeMediaLoadState.Decrypting,
                                failed = state is E2eeMediaLoadState.NetworkError ||
                                    state is E2eeMediaLoadState.CryptoError ||
                                    state is E2eeMediaLoadState.Missing ||
                                    state is E2eeMediaLoadState.AuthError,
                                onNeedFile = { onEnsureE2eeMedia(item.mediaId) },
                            )
                        }
                        // Every voice player receives the same shared playback state. Its
                        // callbacks tag each action with this item's mediaId, and play/pause also
                        // passes the known duration.
                        item.isVoice -> DmVoiceMessagePlayer(
                            item = item,
                            loadState = state,
                            playback = voicePlayback,
                            onPlayPause = { onVoicePlayPause(item.mediaId, item.voiceDurationMs) },
                            onSeekFraction = { position -> onVoiceSeek(item.mediaId, position) },
                        )
                        else -> DmE2eeAttachmentCard(
                            item = item,
                            state = state,
                            onEnsure = { onEnsureE2eeMedia(item.mediaId) },
                            onRetry = { onRetryE2eeMedia(item.mediaId) },
                        )
                    }
                }
                is DmMediaUiItem.Image -> Unit
            }
        }
        // The caption is drawn last, below all attachments, and only when it has visible text.
        if (!caption.isNullOrBlank()) {
            Text(
                text = caption,
                color = LorroliaColors.TextPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Returns a local file path for encrypted music, or null while none is available. The result is
 * recomputed only when mediaId or state changes. ReadyFile already points to a file, so its path
 * is returned as is. For ReadyBytes, the bytes are written into a chat_music folder in the app
 * cache and that file's path is returned. If any step throws, such as the folder not being created
 * or the write failing, runCatching turns the result into null.
 */
@Composable
private fun rememberDecryptedFile(mediaId: String, state: E2eeMediaLoadState): String? {
    val context = LocalContext.current
    return remember(mediaId, state) {
        when (state) {
            is E2eeMediaLoadState.ReadyFile -> state.absolutePath
            is E2eeMediaLoadState.ReadyBytes -> runCatching {
                val dir = File(context.cacheDir, "chat_music")
                dir.mkdirs()
                // Each character outside letters, digits, underscore, dot and hyphen becomes an
                // underscore, so "ab/c:d" is written as "ab_c_d". This keeps the id a single file
                // name inside the folder.
                val safe = mediaId.replace(Regex("[^A-Za-z0-9_.-]"), "_")
                val file = File(dir, safe)
                // The write happens inside the remember calculation on the composition thread. It
                // is overwritten whenever the state changes to a new ReadyBytes for the same id.
                file.writeBytes(state.bytes)
                file.absolutePath
            }.getOrNull()
            else -> null
        }
    }
}

/**
 * Draws one encrypted photo tile whose content follows the load state. The tile requests the file
 * on entry, retries on tap after a network or crypto error, and opens the viewer on a tap in any
 * other state.
 */
@Composable
private fun DmE2eePhotoPreview(
    item: DmMediaUiItem.E2ee,
    state: E2eeMediaLoadState,
    imageLoader: ImageLoader,
    accountScopedCacheKey: String,
    maxBubbleWidth: androidx.compose.ui.unit.Dp,
    timeOverlay: TimeOverlay?,
    onEnsure: () -> Unit,
    onRetry: () -> Unit,
    onOpen: () -> Unit,
) {
    // The effect is keyed only on mediaId, so the fetch request fires once when the tile enters
    // composition, not on every state change. It fires even when the state is already ready,
    // leaving the caller to ignore repeats.
    LaunchedEffect(item.mediaId) { onEnsure() }
    // The tile starts at a 4:3 aspect (1.3333334). It keeps that until the decoded image reports
    // its real ratio through onAspectRatio. The value is held per mediaId, so a recycled tile for
    // another photo starts again at 4:3.
    val aspectRatio = remember(item.mediaId) { mutableFloatStateOf(1.3333334f) }
    val (bubbleW, bubbleH) = DmBubbleImageLayout.computeSize(
        aspectWidthOverHeight = aspectRatio.floatValue,
        maxWidth = maxBubbleWidth,
    )
    val boxModifier = Modifier
        .width(bubbleW)
        .height(bubbleH)
        .clip(RoundedCornerShape(14.dp))
        .background(LorroliaColors.Surface)
        .clickable {
            // The click lambda reads the state captured at the last recomposition. Network and
            // crypto errors retry; every other state, including Missing, loading and ready, opens
            // the viewer.
            when (state) {
                E2eeMediaLoadState.NetworkError, E2eeMediaLoadState.CryptoError -> onRetry()
                else -> onOpen()
            }
        }
    Box(modifier = boxModifier, contentAlignment = Alignment.Center) {
        // ReadyFile and ReadyBytes both decode through the same helper with the same memory key. A
        // file model and a byte-array model therefore share one memory-cache entry.
        when (state) {
            is E2eeMediaLoadState.ReadyFile -> {
                val file = File(state.absolutePath)
                DmE2eeDecodedImage(
                    model = file,
                    memoryKey = "e2ee:$accountScopedCacheKey:${item.mediaId}",
                    imageLoader = imageLoader,
                    onAspectRatio = { aspectRatio.floatValue = it },
                )
            }
            is E2eeMediaLoadState.ReadyBytes -> DmE2eeDecodedImage(
                model = state.bytes,
                memoryKey = "e2ee:$accountScopedCacheKey:${item.mediaId}",
                imageLoader = imageLoader,
                onAspectRatio = { aspectRatio.floatValue = it },
            )
            E2eeMediaLoadState.Downloading, E2eeMediaLoadState.Decrypting ->
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = LorroliaColors.PrimaryBright,
                    strokeWidth = 2.dp,
                )
            E2eeMediaLoadState.Missing -> CompactError("Файл больше недоступен")
            E2eeMediaLoadState.Unsupported -> CompactError("Не поддерживается")
            E2eeMediaLoadState.CryptoError -> CompactError("Не удалось расшифровать")
            E2eeMediaLoadState.NetworkError -> CompactError("Ошибка сети")
            E2eeMediaLoadState.AuthError -> CompactError("Нет доступа")
            else -> Text(
                text = item.kindLabel,
                color = LorroliaColors.TextSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The overlay is drawn after the content, so it sits on top of the image and is pinned to
        // the bottom edge.
        if (timeOverlay != null) {
            ImageTimeOverlay(
                overlay = timeOverlay,
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
    }
}

@Composable
private fun CompactError(text: String) {
    Text(
        text = text,
        color = LorroliaColors.TextSecondary,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(12.dp),
    )
}

/**
 * Decodes an already decrypted photo, either a File or raw bytes, through the shared image loader.
 * The request caps decoding at 960x960 and is cached under memoryKey. On success it reports the
 * width-over-height ratio back to the tile. That changes the tile's size and recomposes it.
 */
@Composable
private fun DmE2eeDecodedImage(
    model: Any,
    memoryKey: String,
    imageLoader: ImageLoader,
    onAspectRatio: (Float) -> Unit,
) {
    val context = LocalContext.current
    val request = DmE2eeCoilRequests.build(
        context = context,
        model = model,
        memoryKey = memoryKey,
        decodeSize = Size(960, 960),
    )
    val painter = rememberAsyncImagePainter(request, imageLoader = imageLoader)
    // The painter's state flow is collected as Compose state, so each loading step recomposes this
    // function and switches between spinner, image and error.
    val painterState = painter.state.collectAsState()
    when (val ps = painterState.value) {
        is AsyncImagePainter.State.Success -> {
            val intrinsic = ps.painter.intrinsicSize
            // The effect is keyed on the intrinsic size, so the ratio is reported once per
            // distinct decoded size rather than on every recomposition.
            LaunchedEffect(intrinsic.width, intrinsic.height) {
                onAspectRatio(DmBubbleImageLayout.aspectFromPx(intrinsic.width, intrinsic.height))
            }
            // Crop fills the tile completely, trimming edges when the tile's ratio and the image's
            // ratio differ.
            Image(
                painter = painter,
                contentDescription = "Открыть изображение",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        is AsyncImagePainter.State.Error -> CompactError("Не удалось показать фото")
        else -> CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = LorroliaColors.PrimaryBright,
            strokeWidth = 2.dp,
        )
    }
}

/**
 * A full-width card for encrypted attachments that are neither photos, music nor voice. The
 * subtitle and leading icon follow the load state. A tap opens a ready file in another app,
 * retries after a network or crypto error, and in any other state asks the caller to fetch.
 */
@Composable
private fun DmE2eeAttachmentCard(
    item: DmMediaUiItem.E2ee,
    state: E2eeMediaLoadState,
    onEnsure: () -> Unit,
    onRetry: () -> Unit,
) {
    val context = LocalContext.current
    // The icon is picked by comparing kindLabel with fixed label strings. Any label that does not
    // match exactly gets the generic document icon.
    val icon = when (item.kindLabel) {
        "Видео" -> Icons.Filled.Videocam
        "Голосовое сообщение" -> Icons.Filled.Mic
        "Музыка" -> Icons.Filled.AudioFile
        else -> Icons.Filled.Description
    }
    // Ready states show the size label, or a fixed ready text when the size is unknown. States
    // with no branch fall back to the size label, which may be null and then hides the subtitle.
    val subtitle = when (state) {
        E2eeMediaLoadState.Downloading -> "Загрузка…"
        E2eeMediaLoadState.Decrypting -> "Расшифровка…"
        is E2eeMediaLoadState.ReadyFile -> item.sizeLabel ?: "Готово"
        is E2eeMediaLoadState.ReadyBytes -> item.sizeLabel ?: "Готово"
        E2eeMediaLoadState.Missing -> "Файл больше недоступен"
        E2eeMediaLoadState.Unsupported -> "Эта версия зашифрованного вложения пока не поддерживается"
        E2eeMediaLoadState.CryptoError -> "Не удалось расшифровать вложение"
        E2eeMediaLoadState.NetworkError -> "Ошибка сети"
        E2eeMediaLoadState.AuthError -> "Нет доступа"
        else -> item.sizeLabel
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LorroliaColors.Glass, RoundedCornerShape(12.dp))
            .clickable {
                when (state) {
                    is E2eeMediaLoadState.ReadyFile -> {
                        // The helper returns null when it will not build a view intent for this
                        // file. In that case a toast is shown only if the type is judged
                        // dangerous; otherwise the tap does nothing.
                        val intent = E2eeMediaOpenHelper.viewIntent(
                            context = context,
                            absolutePath = state.absolutePath,
                            mime = state.mime,
                            displayName = state.displayName ?: item.displayName,
                        )
                        if (intent != null) {
                            // runCatching swallows any exception from starting the chooser, such
                            // as when no app can handle it, so the tap fails silently.
                            runCatching {
                                context.startActivity(
                                    Intent.createChooser(intent, item.displayName ?: item.kindLabel),
                                )
                            }
                        } else if (
                            E2eeMediaOpenHelper.isDangerous(
                                state.mime,
                                state.displayName ?: item.displayName,
                            )
                        ) {
                            Toast.makeText(
                                context,
                                "Файл заблокирован: небезопасный тип",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                    // ReadyBytes has no branch of its own, so tapping a card whose content is in
                    // memory calls onEnsure rather than opening it.
                    E2eeMediaLoadState.NetworkError, E2eeMediaLoadState.CryptoError -> onRetry()
                    else -> onEnsure()
                }
            }
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // While downloading or decrypting, a spinner takes the icon's place so the row keeps
            // the same layout.
            if (state == E2eeMediaLoadState.Downloading || state == E2eeMediaLoadState.Decrypting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = LorroliaColors.PrimaryBright,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(icon, contentDescription = item.kindLabel, tint = LorroliaColors.PrimaryBright)
            }
            // The weighted text column takes the row's remaining width, so long file names wrap
            // instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.displayName ?: item.kindLabel,
                    color = LorroliaColors.TextPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // The retry button appears only in the same two error states that make a tap on the card
        // retry.
        if (state == E2eeMediaLoadState.NetworkError || state == E2eeMediaLoadState.CryptoError) {
            TextButton(onClick = onRetry) { Text("Повторить") }
        }
    }
}

/**
 * Shows a plaintext image loaded from the URL built from its storage key. Unlike encrypted tiles,
 * it never asks the caller to load anything and always opens the viewer on tap. Until the image
 * succeeds, including after a load error, the tile shows a plain photo label.
 */
@Composable
private fun DmImagePreview(
    storageKey: String,
    imageLoader: ImageLoader,
    maxBubbleWidth: androidx.compose.ui.unit.Dp,
    timeOverlay: TimeOverlay?,
    onOpen: () -> Unit,
) {
    // As with encrypted tiles, the size starts at 4:3 and is replaced by the real ratio once the
    // image has loaded.
    val aspectRatio = remember(storageKey) { mutableFloatStateOf(1.3333334f) }
    val (bubbleW, bubbleH) = DmBubbleImageLayout.computeSize(
        aspectWidthOverHeight = aspectRatio.floatValue,
        maxWidth = maxBubbleWidth,
    )
    val imageUrl = LorroliaMediaUrl.fromStorageKey(storageKey)
    val imagePainter = rememberAsyncImagePainter(imageUrl, imageLoader = imageLoader)
    val imageState = imagePainter.state.collectAsState()
    Box(
        modifier = Modifier
            .width(bubbleW)
            .height(bubbleH)
            .clip(RoundedCornerShape(14.dp))
            .background(LorroliaColors.Surface)
            .clickable(onClick = onOpen),
        contentAlignment = Alignment.Center,
    ) {
        when (val ps = imageState.value) {
            is AsyncImagePainter.State.Success -> {
                val intrinsic = ps.painter.intrinsicSize
                // The effect is keyed on the intrinsic size, so the ratio is written once per
                // decoded size; writing it resizes the tile.
                LaunchedEffect(intrinsic.width, intrinsic.height) {
                    aspectRatio.floatValue = DmBubbleImageLayout.aspectFromPx(
                        intrinsic.width,
                        intrinsic.height,
                    )
                }
                Image(
                    painter = imagePainter,
                    contentDescription = "Открыть изображение",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            else -> Text(
                text = "Фото",
                color = LorroliaColors.TextSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        if (timeOverlay != null) {
            ImageTimeOverlay(
                overlay = timeOverlay,
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
    }
}

/**
 * Draws the time strip over the bottom of a photo. It shows an optional edited mark, the time
 * text, and for outgoing messages a delivery icon.
 */
@Composable
private fun ImageTimeOverlay(
    overlay: TimeOverlay,
    modifier: Modifier = Modifier,
) {
    val deliveryState = overlay.deliveryState
    // A vertical gradient from transparent to 45% black sits behind the white text so it stays
    // readable on light photos.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.45f)),
                ),
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.BottomEnd,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (overlay.edited) {
                Text(
                    text = "изменено",
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A blank time text is skipped rather than drawn as an empty label.
            if (overlay.timeText.isNotBlank()) {
                Text(
                    text = overlay.timeText,
                    color = Color.White.copy(alpha = 0.95f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The delivery icon appears only on outgoing messages that have a delivery state;
            // incoming messages never show it.
            if (overlay.outgoing && deliveryState != null) {
                // This when has no else branch, so each delivery state must have its own icon and
                // tint here. Read is set apart from Delivered only by the accent tint.
                val (icon, tint) = when (deliveryState) {
                    DmDeliveryState.Pending -> Icons.Filled.Schedule to Color.White.copy(alpha = 0.7f)
                    DmDeliveryState.Sent -> Icons.Filled.Done to Color.White.copy(alpha = 0.7f)
                    DmDeliveryState.Delivered -> Icons.Filled.DoneAll to Color.White.copy(alpha = 0.85f)
                    DmDeliveryState.Read -> Icons.Filled.DoneAll to LorroliaColors.PrimaryBright
                    DmDeliveryState.Failed -> Icons.Filled.ErrorOutline to LorroliaColors.Error
                }
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = tint,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
    }
}

/**
 * A card with no click handler, used for plaintext video, voice and file attachments. It shows an
 * icon, a title and, when present and not blank, a smaller subtitle line.
 */
@Composable
private fun MediaInfoCard(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LorroliaColors.Glass, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            icon()
            Column {
                Text(
                    text = title,
                    color = LorroliaColors.TextPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = LorroliaColors.TextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

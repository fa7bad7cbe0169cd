/*
 * Shows a full-screen image from a direct message, with pinch zoom, pan and double-tap zoom. The
 * image comes either from a plaintext storage key or from an end-to-end encrypted media load state
 * that the caller supplies. Zoom scale and offset live in DmImageViewer, are keyed by the image
 * key, and are passed down to the image composables, which apply them through graphicsLayer. A top
 * bar and its menu report close, save, share and info requests through callbacks, and the caller
 * owns the export-busy flag and the info dialog content. Both image paths decode at twice the
 * screen size in pixels, from rememberViewportDecodeSize.
 */
package ru.lorrolia.app.feature.dm.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import coil3.request.ImageRequest
import coil3.size.Size
import java.io.File
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.media.LorroliaMediaUrl
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState
import ru.lorrolia.app.feature.dm.DmImageInfoUi
import ru.lorrolia.app.feature.dm.DmImageViewerSource
import ru.lorrolia.app.feature.dm.DmImageViewerState

/**
 * Lower zoom bound. Pinch gestures clamp to it, and resetZoom returns to it.
 */
private const val MIN_SCALE = 1f

/**
 * Upper bound for pinch zoom. The double-tap target of 2.5 falls between the two bounds.
 */
private const val MAX_SCALE = 5f

/**
 * Scale that a double tap jumps to when the image is at or near base zoom.
 */
private const val DOUBLE_TAP_SCALE = 2.5f

/**
 * Holds only zoom and menu state itself and reports every action through callbacks. A null
 * e2eeLoadState is treated as ReadyToLoad, and a non-null info shows the info dialog until the
 * caller clears it.
 */
@Composable
public fun DmImageViewer(
    viewer: DmImageViewerState,
    e2eeLoadState: E2eeMediaLoadState?,
    accountId: String,
    imageLoader: ImageLoader,
    actionsEnabled: Boolean,
    exportBusy: Boolean,
    info: DmImageInfoUi?,
    onClose: () -> Unit,
    onRetryE2ee: (mediaId: String) -> Unit,
    onSaveToGallery: () -> Unit,
    onShare: () -> Unit,
    onShowInfo: () -> Unit,
    onDismissInfo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val imageKey = viewer.imageKey
    // Keyed on imageKey, so switching to another image closes an open menu.
    var showMenu by remember(imageKey) { mutableStateOf(false) }

    // Back closes the innermost layer first: info dialog, then menu, then the viewer. BackHandler
    // is left enabled here, so a back press reaches this handler whenever the viewer is composed.
    BackHandler {
        if (info != null) {
            onDismissInfo()
        } else if (showMenu) {
            showMenu = false
        } else {
            onClose()
        }
    }

    // Scale and offset are recreated per imageKey, so each new image starts unzoomed and centred.
    var scale by remember(imageKey) { mutableFloatStateOf(1f) }
    var offset by remember(imageKey) { mutableStateOf(Offset.Zero) }

    // Shared by the double-tap handler to return to base scale with no pan.
    fun resetZoom() {
        scale = MIN_SCALE
        offset = Offset.Zero
    }

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("dm_image_viewer"),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .pointerInput(imageKey) {
                        // Zoom multiplies the current scale and is clamped: 2 × 1.5 gives 3, while
                        // 4 × 1.5 gives 6, clamped to 5. Once the new scale is within 1.01 of
                        // base, the offset is dropped, so a slight pinch leaves no stray pan.
                        // Otherwise pan is added and bounded by clampOffset. Keying pointerInput
                        // on imageKey restarts the detector with the new image's state objects.
                        detectTransformGestures { _, pan, zoom, _ ->
                            val newScale = (scale * zoom).coerceIn(MIN_SCALE, MAX_SCALE)
                            scale = newScale
                            offset = if (newScale <= 1.01f) Offset.Zero else clampOffset(offset + pan, newScale)
                        }
                    }.pointerInput(imageKey) {
                        // Double tap toggles zoom. Above 1.05 it returns to base; at or below that
                        // it jumps to 2.5, centred. The looser 1.05 threshold treats a barely
                        // zoomed image as unzoomed.
                        detectTapGestures(
                            onDoubleTap = {
                                if (scale > 1.05f) {
                                    resetZoom()
                                } else {
                                    scale = DOUBLE_TAP_SCALE
                                    offset = Offset.Zero
                                }
                            },
                        )
                    },
            contentAlignment = Alignment.Center,
        ) {
            // The source variant picks the loading path, and both paths receive the same scale and
            // offset.
            when (val src = viewer.source) {
                is DmImageViewerSource.Plaintext -> {
                    PlaintextViewerImage(
                        storageKey = src.storageKey,
                        imageLoader = imageLoader,
                        scale = scale,
                        offset = offset,
                    )
                }

                is DmImageViewerSource.E2ee -> {
                    // The retry callback closes over this source's mediaId, so the caller learns
                    // which media to reload.
                    E2eeViewerBody(
                        mediaId = src.mediaId,
                        state = e2eeLoadState ?: E2eeMediaLoadState.ReadyToLoad,
                        accountId = accountId,
                        imageLoader = imageLoader,
                        scale = scale,
                        offset = offset,
                        onRetry = { onRetryE2ee(src.mediaId) },
                    )
                }
            }
        }

        // Declared after the image box, so this gradient top bar is drawn above the image.
        // statusBarsPadding keeps the buttons clear of the status bar.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent),
                        ),
                    ).statusBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.testTag("dm_image_viewer_close"),
                    enabled = true,
                ) {
                    Icon(Icons.Outlined.Close, contentDescription = null, tint = Color.White)
                }
                Box {
                    // The menu button is disabled while an export runs, so the menu cannot be
                    // opened until it finishes.
                    IconButton(
                        onClick = { showMenu = true },
                        modifier = Modifier.testTag("dm_image_viewer_more"),
                        enabled = !exportBusy,
                    ) {
                        Icon(Icons.Outlined.MoreVert, contentDescription = null, tint = Color.White)
                    }
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = { showMenu = false },
                    ) {
                        // Save and Share need actionsEnabled and no running export. Each item
                        // closes the menu before calling back.
                        DropdownMenuItem(
                            text = { Text("Сохранить в галерею") },
                            onClick = {
                                showMenu = false
                                onSaveToGallery()
                            },
                            modifier = Modifier.testTag("dm_image_viewer_save"),
                            enabled = actionsEnabled && !exportBusy,
                        )
                        DropdownMenuItem(
                            text = { Text("Поделиться") },
                            onClick = {
                                showMenu = false
                                onShare()
                            },
                            modifier = Modifier.testTag("dm_image_viewer_share"),
                            enabled = actionsEnabled && !exportBusy,
                        )
                        // Info stays enabled even when actionsEnabled is false.
                        DropdownMenuItem(
                            text = { Text("Информация") },
                            onClick = {
                                showMenu = false
                                onShowInfo()
                            },
                            modifier = Modifier.testTag("dm_image_viewer_info"),
                            enabled = true,
                        )
                    }
                }
            }
        }

        // Declared after the top bar, so the centred export spinner is drawn above both the image
        // and the bar.
        if (exportBusy) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = LorroliaColors.PrimaryBright,
            )
        }

        if (info != null) {
            // Dismissing by the OK button or by tapping outside only calls onDismissInfo. The
            // dialog stays until the caller sets info to null. Each row is shown as "label:
            // value".
            AlertDialog(
                onDismissRequest = onDismissInfo,
                confirmButton = {
                    TextButton(onClick = onDismissInfo) { Text("OK") }
                },
                title = { Text("Информация об изображении") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        for ((label, value) in info.rows) {
                            Text(
                                text = "$label: $value",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                },
                shape = RoundedCornerShape(16.dp),
            )
        }
    }
}

/**
 * Loads a plaintext image from the URL built from its storage key. It shows the image on success,
 * an error text on failure, and a spinner in every other painter state.
 */
@Composable
private fun PlaintextViewerImage(
    storageKey: String,
    imageLoader: ImageLoader,
    scale: Float,
    offset: Offset,
) {
    val context = LocalContext.current
    val url = LorroliaMediaUrl.fromStorageKey(storageKey)
    val viewport = rememberViewportDecodeSize()
    // Remembered by storage key and viewport, so the recompositions that zoom and pan cause do not
    // rebuild the request or restart loading.
    val request =
        remember(storageKey, viewport) {
            ImageRequest
                .Builder(context)
                .data(url)
                .size(viewport)
                .build()
        }
    val painter = rememberAsyncImagePainter(request, imageLoader)
    val state by painter.state.collectAsState()

    when (state) {
        is AsyncImagePainter.State.Success -> {
            Image(
                painter = painter,
                contentDescription = "Изображение",
                modifier =
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Zoom and pan are applied in the graphics layer, so they change only
                            // the drawing and trigger neither relayout nor a new load. Translation
                            // is in pixels.
                            scaleX = scale
                            scaleY = scale
                            translationX = offset.x
                            translationY = offset.y
                        },
                contentScale = ContentScale.Fit,
            )
        }

        is AsyncImagePainter.State.Error -> {
            Text(
                text = "Не удалось загрузить изображение",
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        else -> {
            CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
        }
    }
}

/**
 * Maps each encrypted media load state to its UI. ReadyBytes decodes in-memory bytes and ReadyFile
 * decodes a file at the given path. Both use the memory key "e2ee:<account>:<media>", so either
 * form of the same media maps to one cache key. Retry is offered only for network and crypto
 * errors; Missing, Unsupported and AuthError show text with no retry.
 */
@Composable
private fun E2eeViewerBody(
    mediaId: String,
    state: E2eeMediaLoadState,
    accountId: String,
    imageLoader: ImageLoader,
    scale: Float,
    offset: Offset,
    onRetry: () -> Unit,
) {
    when (state) {
        is E2eeMediaLoadState.ReadyBytes -> {
            E2eeViewerImage(
                model = state.bytes,
                memoryKey = "e2ee:$accountId:$mediaId",
                imageLoader = imageLoader,
                scale = scale,
                offset = offset,
            )
        }

        is E2eeMediaLoadState.ReadyFile -> {
            E2eeViewerImage(
                model = File(state.absolutePath),
                memoryKey = "e2ee:$accountId:$mediaId",
                imageLoader = imageLoader,
                scale = scale,
                offset = offset,
            )
        }

        // All waiting states show a spinner, including ReadyToLoad, which also stands in for a
        // null load state.
        E2eeMediaLoadState.Downloading,
        E2eeMediaLoadState.Decrypting,
        E2eeMediaLoadState.ReadyToLoad,
        -> CircularProgressIndicator(color = LorroliaColors.PrimaryBright)

        // The network and crypto error branches differ only in their message and both call
        // onRetry.
        E2eeMediaLoadState.NetworkError -> {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "Не удалось загрузить изображение",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
                TextButton(onClick = onRetry) { Text("Повтор") }
            }
        }

        E2eeMediaLoadState.CryptoError -> {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "Не удалось расшифровать изображение",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
                TextButton(onClick = onRetry) { Text("Повтор") }
            }
        }

        E2eeMediaLoadState.Missing -> {
            Text(
                "Изображение больше недоступно",
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        E2eeMediaLoadState.Unsupported -> {
            Text(
                "Эта версия зашифрованного изображения пока не поддерживается",
                modifier = Modifier.padding(24.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        E2eeMediaLoadState.AuthError -> {
            Text("Нет доступа", color = Color.White, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * Decodes already-available encrypted media, either bytes or a file, through
 * DmE2eeCoilRequests.build. It shows a spinner until the painter reaches Success or Error.
 */
@Composable
private fun E2eeViewerImage(
    model: Any,
    memoryKey: String,
    imageLoader: ImageLoader,
    scale: Float,
    offset: Offset,
) {
    val context = LocalContext.current
    val viewport = rememberViewportDecodeSize()
    // Remembered by memoryKey and viewport only. A recomposition with the same key keeps the first
    // request built.
    val request =
        remember(memoryKey, viewport) {
            DmE2eeCoilRequests.build(
                context = context,
                model = model,
                memoryKey = memoryKey,
                decodeSize = viewport,
            )
        }
    val painter = rememberAsyncImagePainter(request, imageLoader)
    val state by painter.state.collectAsState()
    when (state) {
        is AsyncImagePainter.State.Success ->
            Image(
                painter = painter,
                contentDescription = "Изображение",
                modifier =
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Same graphics-layer transform as the plaintext image, so zoom
                            // behaves the same for both sources.
                            scaleX = scale
                            scaleY = scale
                            translationX = offset.x
                            translationY = offset.y
                        },
                contentScale = ContentScale.Fit,
            )
        is AsyncImagePainter.State.Error ->
            Text("Не удалось показать фото", color = Color.White, style = MaterialTheme.typography.bodyLarge)

        else -> CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
    }
}

/**
 * Computes a decode size of twice the screen size in pixels, giving zoomed views more source
 * pixels than a fit-to-screen decode. Example: a 400×800 dp screen at density 2.5 gives 1000×2000
 * px, so the decode size is 2000×4000. Each side is at least 1 px before doubling, so the result
 * is never below 2. The size is recomputed when screen size or density changes, for example on
 * rotation.
 */
@Composable
private fun rememberViewportDecodeSize(): Size {
    val config = LocalConfiguration.current
    val density = LocalDensity.current
    return remember(config.screenWidthDp, config.screenHeightDp, density.density) {
        val width = with(density) { config.screenWidthDp.dp.roundToPx().coerceAtLeast(1) * 2 }
        val height = with(density) { config.screenHeightDp.dp.roundToPx().coerceAtLeast(1) * 2 }
        Size(width, height)
    }
}

// Limits panning to a range that grows with the zoom level; no panning at base scale.
private fun clampOffset(
    offset: Offset,
    scale: Float,
): Offset {
    // Mirrors the gesture's 1.01 threshold, so near base scale the offset is always reset to zero.
    if (scale <= 1.01f) return Offset.Zero
    // The pan limit grows linearly with zoom and is applied to each axis on its own, independent
    // of the image's real size. At scale 2 it is ±1200 px, and at scale 5 it is ±4800 px.
    val maxPan = (scale - 1f) * 1200f
    return Offset(
        x = offset.x.coerceIn(-maxPan, maxPan),
        y = offset.y.coerceIn(-maxPan, maxPan),
    )
}

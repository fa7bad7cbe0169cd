/*
 * Draws a round dialog avatar at a given size. It loads the picture from a storage key with the
 * supplied Coil loader, and falls back to a bundled drawable chosen by dialog kind. The painter's
 * state is collected, so the avatar recomposes when loading finishes and swaps the placeholder for
 * the cropped, bordered remote image. A private group or channel also gets a small lock badge in
 * the bottom-right corner.
 */
package ru.lorrolia.app.feature.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.media.LorroliaMediaUrl

@Composable
fun LorroliaDialogAvatar(
    kind: DialogKind,
    avatarKey: String?,
    imageLoader: ImageLoader,
    modifier: Modifier = Modifier,
    size: Dp = 52.dp,
    contentDescription: String? = null,
    isPrivate: Boolean = false,
) {
    val avatarUrl = LorroliaMediaUrl.fromStorageKey(avatarKey)
    // This when has no else branch, so it must cover every DialogKind, and a new kind needs its
    // own placeholder here.
    val placeholder =
        when (kind) {
            DialogKind.Direct -> R.drawable.avatar_user
            DialogKind.Group -> R.drawable.avatar_chat
            DialogKind.Channel -> R.drawable.avatar_channel
        }
    // The painter is created even when avatarUrl is null, but then showRemote stays false and the
    // painter is never drawn.
    val painter = rememberAsyncImagePainter(model = avatarUrl, imageLoader = imageLoader)
    // Collecting the state flow recomposes this avatar on each painter state change, which is what
    // flips showRemote once loading succeeds.
    val painterState by painter.state.collectAsState()
    // The remote image is shown only once it has loaded; the placeholder covers loading and errors.
    val showRemote = avatarUrl != null && painterState is AsyncImagePainter.State.Success

    Box(modifier = modifier.size(size), contentAlignment = Alignment.TopStart) {
        if (showRemote) {
            Image(
                painter = painter,
                contentDescription = contentDescription,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .border(1.dp, LorroliaColors.Border.copy(alpha = 0.38f), CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Unlike the remote image, the placeholder gets no circle clip, border or crop.
            Image(
                painter = painterResource(placeholder),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Direct dialogs never show the badge, even when isPrivate is true.
        if (isPrivate && kind != DialogKind.Direct) {
            Box(
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(size * 0.34f)
                        .clip(CircleShape)
                        .background(LorroliaColors.BackgroundMid)
                        .border(1.dp, LorroliaColors.Border.copy(alpha = 0.4f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.18f),
                    tint = LorroliaColors.TextSecondary,
                )
            }
        }
    }
}

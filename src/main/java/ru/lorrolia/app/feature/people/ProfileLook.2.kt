package ru.lorrolia.app.feature.people

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import coil3.compose.AsyncImage

@Composable
fun ProfileCoverHeader(style: String?, imageLoader: ImageLoader, height: Dp = 130.dp) {
    // Without a cover, the header emits nothing and takes no height.
    if (!ProfileLook.hasCover(style)) return
    ProfileCover(style, imageLoader, Modifier.fillMaxWidth().height(height).padding(bottom = 0.dp))
}

/** Обложка профиля: фото по ключу поверх градиентной подложки. */
@Composable
fun ProfileCover(style: String?, imageLoader: ImageLoader, modifier: Modifier = Modifier) {
    val url = ProfileLook.coverUrl(style)
    // Only "cover_default" gets the light slate gradient. Every other style sits on the dark one.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (style == "cover_default")
                    Brush.linearGradient(listOf(Color(0xFF64748B), Color(0xFF94A3B8), Color(0xFFCBD5E1)))
                else Brush.linearGradient(listOf(Color(0xFF131829), Color(0xFF1E2438)))
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no URL, only the gradient is shown.
        if (url != null) {
            AsyncImage(
                model = url, imageLoader = imageLoader, contentDescription = null,
                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/** Аватар, обрамлённый кольцом выбранной рамки; без рамки — просто [avatar]. */
@Composable
fun FramedAvatar(frame: String?, size: Dp, avatar: @Composable () -> Unit) {
    val colors = ProfileLook.frames.firstOrNull { it.key == frame }?.colors.orEmpty()
    // A null or unknown frame key gives no colors. The avatar is then shown at its own size,
    // without the extra 8dp.
    if (colors.isEmpty()) { avatar(); return }
    // The box is 8dp larger than the avatar, so 4dp on each side. The 3dp ring is drawn inside
    // that margin, which leaves a 1dp gap. For example, size 40dp gives a 48dp box.
    Box(Modifier.size(size + 8.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.fillMaxSize().border(3.dp, Brush.sweepGradient(colors), CircleShape),
        )
        // The avatar is drawn after the ring, so it sits above it.
        avatar()
    }
}

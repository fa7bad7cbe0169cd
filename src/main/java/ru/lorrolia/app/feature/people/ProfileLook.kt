/*
 * Holds the catalog of profile covers and avatar frames and draws them in Compose. A cover key is
 * looked up in covers to find an image file and build its URL. hasCover decides whether the header
 * is drawn at all, and ProfileCover paints a gradient backing with the image cropped over it.
 * FramedAvatar looks up a frame key and, when that frame has colors, wraps the avatar in a
 * sweep-gradient ring. Unknown keys fall back to no cover or no frame.
 */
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
import ru.lorrolia.app.core.network.LorroliaNetworkConfig

object ProfileLook {
    /**
     * hasCover and coverUrl match against these keys. Entries with a null file show only the
     * gradient backing and load no image.
     */
    val covers = listOf(
        ProfileCoverInfo("cover_none", "Без фона", null),
        ProfileCoverInfo("cover_default", "Обычный", null),
        ProfileCoverInfo("img_mist", "Волна", "abstract-wave.png"),
        ProfileCoverInfo("img_dawn", "Призма", "abstract-prism.png"),
        ProfileCoverInfo("img_abstract_beams", "Лучи", "abstract-light-beams.png"),
        ProfileCoverInfo("img_nature_emerald_forest", "Лес", "nature-emerald-forest.png"),
        ProfileCoverInfo("img_nature_waterfall_valley", "Водопад", "nature-waterfall-valley.png"),
        ProfileCoverInfo("img_nature_cover_3", "Природа", "nature-cover-3.png"),
        ProfileCoverInfo("img_space_cosmic_nebula", "Туманность", "space-cosmic-nebula.png"),
        ProfileCoverInfo("img_space_black_hole", "Чёрная дыра", "space-black-hole.png"),
        ProfileCoverInfo("img_space_cover_3", "Космос", "space-cover-3.png"),
        ProfileCoverInfo("img_dark_obsidian_geometry", "Обсидиан", "dark-obsidian-geometry.png"),
        ProfileCoverInfo("img_dark_premium_material", "Материал", "dark-premium-material.png"),
        ProfileCoverInfo("img_dark_cover_3", "Тёмный", "dark-cover-3.png")
    )

    /**
     * An empty color list means no ring. Lists that start and end with the same color close the
     * sweep around the circle without a visible seam, and two equal colors give a solid ring.
     */
    val frames = listOf(
        ProfileFrameInfo("none", "Без рамки", emptyList()),
        ProfileFrameInfo(
            "gold_glow",
            "Золотая",
            listOf(Color(0xFFF3C341), Color(0xFFFFE58A))
        ),
        ProfileFrameInfo(
            "gold_spin",
            "Перелив",
            listOf(Color(0xFFF7CF56), Color(0xFFFFF0B5), Color(0xFFD79A2B), Color(0xFFF7CF56))
        ),
        ProfileFrameInfo(
            "gold_royal",
            "Royal",
            listOf(Color(0xFFF1B937), Color(0xFFFFF1BA), Color(0xFFF1B937))
        ),
        ProfileFrameInfo("gold_minimal", "Minimal", listOf(Color(0xFFE7BE4A), Color(0xFFE7BE4A))),
        ProfileFrameInfo(
            "silver_edge",
            "Серебряная",
            listOf(Color(0xFFD7DDE8), Color(0xFFFFFFFF), Color(0xFFD7DDE8))
        ),
        ProfileFrameInfo(
            "fire_ring",
            "Огненная",
            listOf(Color(0xFFFF7A1A), Color(0xFFFFC24A), Color(0xFFFF4D1A))
        ),
        ProfileFrameInfo(
            "neon_cyan",
            "Неоновая",
            listOf(Color(0xFF00E9FF), Color(0xFF7DF6FF))
        ),
        ProfileFrameInfo(
            "plasma_pulse",
            "Плазма",
            listOf(Color(0xFF8C7BFF), Color(0xFF55E1FF), Color(0xFF8C7BFF))
        )
    )

    private val coverAliases: Map<String, String> = emptyMap()

    // Ключ сначала сводится через алиасы, затем ищется файл обложки в каталоге.
    fun coverUrl(key: String?): String? {
        // The alias map is empty, so every key, including null, passes through unchanged.
        val resolved = coverAliases[key] ?: key
        // A null key, a key not in covers, or a key whose file is null (cover_none, cover_default)
        // returns null here, so ProfileCover loads no image.
        val file = covers.find { it.key == resolved }?.file ?: return null
        return LorroliaNetworkConfig.url("https://assets-host.example/assets/profile-covers/$file")
    }

    // Обложка есть, если ключ не пустой, не «Без фона» и есть в каталоге.
    fun hasCover(key: String?): Boolean = !key.isNullOrBlank() && key != "cover_none" &&
        covers.any { it.key == key }
}

@Composable
fun ProfileCoverHeader(style: String?, imageLoader: ImageLoader, height: Dp = 130.dp) {
    // Example: cover_default passes this check even though it has no image, so the header shows
    // only the light gradient. Null, blank, cover_none and unknown keys draw nothing.
    if (!ProfileLook.hasCover(style)) return
    ProfileCover(style, imageLoader, Modifier.fillMaxWidth().height(height).padding(bottom = 0.dp))
}

/** Обложка профиля: фото по ключу поверх градиентной подложки. */
@Composable
fun ProfileCover(style: String?, imageLoader: ImageLoader, modifier: Modifier = Modifier) {
    val url = ProfileLook.coverUrl(style)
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
    // Null keys, unknown keys and "none" all give an empty list, which leads to the plain avatar.
    val colors = ProfileLook.frames.firstOrNull { it.key == frame }?.colors.orEmpty()
    if (colors.isEmpty()) { avatar(); return }
    // The box is 8dp larger than size, so 4dp on each side. The 3dp ring is drawn inside that
    // margin and leaves a 1dp gap around an avatar that is exactly size wide. Example: size 48dp
    // gives a 56dp box.
    Box(Modifier.size(size + 8.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier.fillMaxSize().border(3.dp, Brush.sweepGradient(colors), CircleShape),
        )
        // Composed after the ring so it sits on top, centered by the Box.
        avatar()
    }
}

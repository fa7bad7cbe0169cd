@file:JvmName("ChatBackgroundsKt")

package ru.lorrolia.app.feature.chat

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource

/**
 * Paints the active chat background (if any) behind the chat. System / unknown →
 * paints nothing.
 */
@Composable
fun ChatBackgroundLayer(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    ChatBackgrounds.ensureLoaded(context)
    // Reading current here is a Compose state read, so a later set() recomposes this layer. An
    // unknown id paints nothing.
    val bg = ChatBackgrounds.byId(ChatBackgrounds.current) ?: return
    if (bg.picture == null) return
    ChatBackgroundPicture(bg, modifier)
}

/** One background, cropped to fill the available rect, anchored vertically by `alignY`. */
@Composable
fun ChatBackgroundPicture(bg: ChatBackground, modifier: Modifier = Modifier) {
    val picture = bg.picture ?: return
    // Crop fills the rect and cuts the overflow. For an image 100 px taller than the rect, alignY
    // -0.6 cuts (1 - 0.6) / 2 × 100 = 20 px from the top and 80 px from the bottom.
    Image(
        painter = painterResource(picture),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        alignment = BiasAlignment(0f, bg.alignY),
        modifier = modifier,
    )
}

/*
 * Builds the Compose pieces that show Sparks cosmetics and currency. SparksName collects the
 * shared catalog as state and passes it, with the user's look, to StyledNick. StyledNick resolves
 * a style variant and draws the nick either as plain text or with colour, glow or gradient
 * effects. The prefix tag takes its frame colour from the catalog's rarity for that prefix. The
 * gift and coin pictures load through the application's imageLoader, so they need an application
 * context that is a LorroliaApplication.
 */
package ru.lorrolia.app.feature.sparks

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.core.design.LorroliaColors

/** [SparksPrefixTag] - приставка в рамке цвета её редкости. */
@Composable
fun SparksPrefixTag(
    name: String,
    rarity: String?,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 11.sp,
) {
    // One colour drives both the text and the border, which is drawn at 85% alpha so the frame
    // reads slightly softer than the name.
    val c = Sparks.rarityColor(rarity)
    Text(
        name,
        modifier = modifier
            .border(1.dp, c.copy(alpha = 0.85f), RoundedCornerShape(6.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = c,
        fontSize = fontSize,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

/**
 * [SparksName] - ник с учётом активной приставки и стиля (через [Sparks.lookOf]).
 * Берёт данные из общего [Sparks.catalog], поэтому пересчитывается реактивно.
 */
@Composable
fun SparksName(
    userId: String?,
    name: String,
    modifier: Modifier = Modifier,
    color: Color = LorroliaColors.TextPrimary,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight = FontWeight.SemiBold,
    showPrefix: Boolean = true,
    look: Sparks.Look? = Sparks.lookOf(userId),
) {
    // Collecting the catalog as state recomposes the row whenever the catalog changes. A null
    // catalog leaves the prefix rarity null and makes StyledNick fall back to plain text.
    val catalog by Sparks.catalog.collectAsState()
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The tag appears only when the look has a prefix name and showPrefix is true. Its font is
        // 78% of the nick size, so 14sp gives about 10.9sp.
        look?.prefixName?.let { prefix ->
            if (showPrefix) {
                SparksPrefixTag(
                    name = prefix,
                    rarity = catalog?.prefixById?.get(look.prefixId)?.rarity,
                    modifier = Modifier.padding(end = 5.dp),
                    fontSize = (fontSize.value * 0.78f).sp,
                )
            }
        }
        StyledNick(name, look, catalog, color, fontSize, fontWeight)
    }
}

/**
 * Picks the variant whose id matches look.variant, or else the style's first variant. It then
 * draws the nick according to styleId, and every branch keeps it to one ellipsized line.
 */
@Composable
private fun StyledNick(
    name: String,
    look: Sparks.Look?,
    catalog: Sparks.Catalog?,
    color: Color,
    fontSize: TextUnit,
    fontWeight: FontWeight,
) {
    val styleId = look?.styleId
    // For example, if the variant list for a style is [a, b] and look.variant is "b", then b is
    // used. An unknown or null variant falls back to a.
    val v = catalog?.variantsFor(styleId)?.let { list ->
        list.firstOrNull { it.id == look?.variant } ?: list.firstOrNull()
    }
    // This covers no style, no catalog, a style with no variants, and an empty variant list; all
    // of them render as ordinary text in the caller's colour.
    if (styleId == null || v == null) {
        Text(
            name,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        return
    }
    val base = TextStyle(fontSize = fontSize, fontWeight = fontWeight)
    // Any styleId other than the named cases gets a static horizontal gradient from v.from to
    // v.to.
    when (styleId) {
        "color" ->
            Text(name, style = base.copy(color = v.from), overflow = TextOverflow.Ellipsis, maxLines = 1)
        "glow" -> {
            // The glow shadow's alpha swings between 0.15 and 0.9 over 1400 ms each way, with a
            // 10px blur, while the text itself stays fully opaque.
            val t = rememberInfiniteTransition(label = "nick-glow")
            val a by t.animateFloat(
                0.15f, 0.9f,
                infiniteRepeatable(tween(1400), RepeatMode.Reverse), label = "a",
            )
            Text(
                name,
                style = base.copy(
                    color = v.from,
                    shadow = Shadow(v.from.copy(alpha = a), Offset.Zero, 10f),
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        "shimmer", "sparkles" -> {
            // The progress runs linearly from 0 to 1 and then restarts. One pass takes 2600 ms for
            // shimmer and 3400 ms for sparkles.
            val t = rememberInfiniteTransition(label = "nick-flow")
            val p by t.animateFloat(
                0f, 1f,
                infiniteRepeatable(
                    tween(if (styleId == "shimmer") 2600 else 3400, easing = LinearEasing),
                ),
                label = "s",
            )
            // The gradient window is 300px wide and slides by up to 600px. With mirror tiling, the
            // pattern repeats every 600px (300 forward, 300 reflected), so p=1 looks the same as
            // p=0 and the restart does not jump. At p=0.5 the window spans 0 to 300.
            val shift = p * 2f * 300f
            Text(
                name,
                style = base.copy(
                    brush = Brush.linearGradient(
                        listOf(v.from, v.to, Color.White, v.to, v.from),
                        start = Offset(-300f + shift, 0f),
                        end = Offset(shift, 0f),
                        tileMode = TileMode.Mirror,
                    ),
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        else ->
            Text(
                name,
                style = base.copy(brush = Brush.horizontalGradient(listOf(v.from, v.to))),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
    }
}

/**
 * [SparksGiftPicture] - картинка подарка по [giftId]. Использует общий imageLoader
 * приложения и при ошибке показывает вместо картинки [icon]-эмодзи.
 */
@Composable
fun SparksGiftPicture(giftId: String, icon: String, size: Dp, modifier: Modifier = Modifier) {
    // Throws ClassCastException if the application context is not LorroliaApplication.
    val app = LocalContext.current.applicationContext as LorroliaApplication
    // The flag is keyed on giftId, so switching to another gift discards an earlier failure and
    // tries loading again.
    var failed by remember(giftId) { mutableStateOf(false) }
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        if (failed) {
            // The emoji fallback is sized to 55% of the box, so a 40dp box gives a 22sp glyph.
            Text(icon, fontSize = (size.value * 0.55f).sp)
        } else {
            AsyncImage(
                model = Sparks.giftPicture(giftId),
                imageLoader = app.imageLoader,
                contentDescription = null,
                modifier = Modifier.size(size),
                onError = { failed = true },
            )
        }
    }
}

/** [SparksCoin] - монета Olik как изображение. */
@Composable
fun SparksCoin(size: Dp = 16.dp, modifier: Modifier = Modifier) {
    // Unlike the gift picture, the coin has no error fallback. A failed load leaves an empty area
    // of the requested size.
    val app = LocalContext.current.applicationContext as LorroliaApplication
    AsyncImage(
        model = Sparks.coinPicture,
        imageLoader = app.imageLoader,
        contentDescription = null,
        modifier = modifier.size(size),
    )
}

/** [SparksAmount] - стоимость в Olik: число + монета (0 -> "Бесплатно"). */
@Composable
fun SparksAmount(
    amount: Int,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
    color: Color = Sparks.Olik,
) {
    // Only exactly zero shows the free label; negative amounts are printed as numbers with the
    // coin.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (amount == 0) "Бесплатно" else "$amount",
            color = color,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
        )
        if (amount != 0) {
            // The coin size tracks the font size, adding 4 to its numeric value, so 14sp text gets
            // an 18dp coin.
            SparksCoin(size = (fontSize.value + 4f).dp, modifier = Modifier.padding(start = 3.dp))
        }
    }
}

package ru.lorrolia.app.feature.dm

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Расчёт размера превью фото по реальному соотношению сторон:
 * вертикальные — ýже и выше, горизонтальные — ýже по ширине пузыря, в пределах max width/height.
 */
object DmBubbleImageLayout {
    const val MAX_WIDTH_FRACTION: Float = 0.72f
    val MAX_HEIGHT: Dp = 400.dp
    val MIN_SIDE: Dp = 120.dp

    /** width / height, если размеры не пришли. */
    const val DEFAULT_ASPECT: Float = 4f / 3f

    fun aspectFromPx(widthPx: Float, heightPx: Float): Float {
        // Missing or zero sizes fall back to 4:3 rather than dividing by zero.
        if (widthPx <= 0f || heightPx <= 0f) return DEFAULT_ASPECT
        return (widthPx / heightPx).coerceIn(0.2f, 5f)
    }

    fun computeSize(
        aspectWidthOverHeight: Float,
        maxWidth: Dp,
        maxHeight: Dp = MAX_HEIGHT,
    ): Pair<Dp, Dp> {
        val a = aspectWidthOverHeight.coerceIn(0.2f, 5f)
        var w = maxWidth
        var h = w / a
        // Tall images hit maxHeight first, and width shrinks to keep the ratio. For example,
        // maxWidth 288dp with a = 0.5 gives h = 576, so h = 400 and w = 200.
        if (h > maxHeight) {
            h = maxHeight
            w = h * a
        }
        // Keeps wide images from getting narrower than MIN_SIDE. Height stays within maxHeight.
        if (w < MIN_SIDE && a >= 1f) {
            w = MIN_SIDE
            h = (w / a).coerceAtMost(maxHeight)
        }
        if (h < MIN_SIDE && a < 1f) {
            h = MIN_SIDE.coerceAtMost(maxHeight)
            w = (h * a).coerceAtMost(maxWidth)
        }
        return w to h
    }
}

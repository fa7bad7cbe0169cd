package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import org.webrtc.SurfaceViewRenderer

/**
 * [SurfaceViewRenderer], который занимает весь размер, предложенный родителем,
 * не подгоняя себя под пропорции кадра.
 */
internal class CoverSurfaceViewRenderer(context: Context) : SurfaceViewRenderer(context) {
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        // Takes the parent's sizes whatever the spec mode or frame aspect ratio. With UNSPECIFIED
        // this can be 0. The coercion keeps the dimensions non-negative.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(
            w.coerceAtLeast(0),
            h.coerceAtLeast(0),
        )
    }
}

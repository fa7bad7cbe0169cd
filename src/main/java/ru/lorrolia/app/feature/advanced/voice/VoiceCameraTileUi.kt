/*
 * Computes the pixel geometry for showing a camera frame, which may be rotated, inside a
 * participant tile. A raw frame size first becomes a display size, with width and height swapped
 * for rotations other than 0 and 180. That display size then feeds either a cover layout, which
 * fills the host, centres the frame and lets it overflow, or a contain layout, which fits the
 * frame inside the host and allows zoom and a clamped pan. The object also holds fixed tile
 * dimensions and small predicates for choosing a presentation. Nothing is stored between calls, so
 * the functions can be called in any order.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

object VoiceCameraTileUi {
    /**
     * Offsets are the top-left corner of the rendered frame relative to the host, and panX/panY
     * hold the pan after clamping rather than the requested pan.
     */
    data class ContainLayout(
        val renderWidth: Int,
        val renderHeight: Int,
        val offsetX: Int,
        val offsetY: Int,
        val panX: Float,
        val panY: Float,
    )

    data class RawFrameSize(val width: Int, val height: Int, val rotation: Int) {
        val normalizedRotation: Int get() = normalizeRotation(rotation)
    }

    data class DisplayFrameSize(
        val width: Int,
        val height: Int,
    ) {
        /**
         * Returns 0 instead of dividing when height is not positive.
         */
        val aspect: Float get() = if (height > 0) width.toFloat() / height.toFloat() else 0f
    }

    /**
     * Maps any rotation, negative ones included, into 0..359. For example, -90 % 360 is -90;
     * adding 360 gives 270, and 270 % 360 stays 270.
     */
    fun normalizeRotation(rotation: Int): Int {
        return ((rotation % 360) + 360) % 360
    }

    /** Cropped `object-fit: cover` fill. */
    data class CoverLayout(
        val renderWidth: Int,
        val renderHeight: Int,
        val offsetX: Int,
        val offsetY: Int,
        val scaleX: Float,
        val scaleY: Float,
        val coverScale: Float,
        val hostWidth: Int,
        val hostHeight: Int,
        val displayWidth: Int,
        val displayHeight: Int,
    ) {
        /**
         * False whenever the host has a non-positive side, which matches the zero-size result of
         * the first early return in coverLayout.
         */
        val coversHost: Boolean
            get() = renderWidth >= hostWidth && renderHeight >= hostHeight && hostWidth > 0 && hostHeight > 0
    }

    /**
     * A non-positive dimension yields 0x0. Every normalized rotation except 0 and 180 swaps the
     * sides, so 1280x720 at 90 becomes 720x1280.
     */
    fun displayFrameSize(raw: RawFrameSize): DisplayFrameSize {
        if (raw.width <= 0 || raw.height <= 0) return DisplayFrameSize(0, 0)
        val rot = raw.normalizedRotation
        val swap = rot != 0 && rot != 180
        return if (swap) DisplayFrameSize(raw.height, raw.width) else DisplayFrameSize(raw.width, raw.height)
    }

    fun rotatedFrameSize(
        videoWidth: Int,
        videoHeight: Int,
        rotation: Int,
    ): Pair<Int, Int> {
        val display = displayFrameSize(RawFrameSize(videoWidth, videoHeight, rotation))
        return display.width to display.height
    }

    fun coverLayout(
        hostWidthPx: Int,
        hostHeightPx: Int,
        display: DisplayFrameSize,
    ): CoverLayout {
        // With no usable host, render size and scales are zero, but the display size is still
        // reported.
        if (hostWidthPx <= 0 || hostHeightPx <= 0) {
            return CoverLayout(
                renderWidth = 0,
                renderHeight = 0,
                offsetX = 0,
                offsetY = 0,
                scaleX = 0f,
                scaleY = 0f,
                coverScale = 0f,
                hostWidth = hostWidthPx,
                hostHeight = hostHeightPx,
                displayWidth = display.width,
                displayHeight = display.height,
            )
        }
        // With an unknown frame size, the frame is stretched to exactly the host at scale 1.
        if (display.width <= 0 || display.height <= 0) {
            return CoverLayout(
                renderWidth = hostWidthPx,
                renderHeight = hostHeightPx,
                offsetX = 0,
                offsetY = 0,
                scaleX = 1f,
                scaleY = 1f,
                coverScale = 1f,
                hostWidth = hostWidthPx,
                hostHeight = hostHeightPx,
                displayWidth = display.width,
                displayHeight = display.height,
            )
        }
        val scaleX = hostWidthPx.toFloat() / display.width.toFloat()
        val scaleY = hostHeightPx.toFloat() / display.height.toFloat()
        // Taking the larger ratio makes both sides reach the host. For a 400x300 host and a
        // 720x1280 frame, scaleX is about 0.556 and scaleY about 0.234. The cover scale is 0.556,
        // giving a 400x712 render.
        val coverScale = max(scaleX, scaleY)
        var renderWidth = ceil(display.width * coverScale).toInt()
        var renderHeight = ceil(display.height * coverScale).toInt()
        // If float rounding leaves a side short of the host after the ceiling, both sides are
        // grown by the larger shortfall ratio.
        if (renderWidth < hostWidthPx || renderHeight < hostHeightPx) {
            val fix = max(
                hostWidthPx.toFloat() / renderWidth.toFloat(),
                hostHeightPx.toFloat() / renderHeight.toFloat(),
            ).toDouble()
            renderWidth = ceil(renderWidth * fix).toInt()
            renderHeight = ceil(renderHeight * fix).toInt()
        }
        // Offsets are zero or negative, which centres the crop. Here (300 - 712) / 2 gives -206,
        // and integer division truncates toward zero.
        val offsetX = (hostWidthPx - renderWidth) / 2
        val offsetY = (hostHeightPx - renderHeight) / 2
        return CoverLayout(
            renderWidth = renderWidth,
            renderHeight = renderHeight,
            offsetX = offsetX,
            offsetY = offsetY,
            scaleX = scaleX,
            scaleY = scaleY,
            coverScale = coverScale,
            hostWidth = hostWidthPx,
            hostHeight = hostHeightPx,
            displayWidth = display.width,
            displayHeight = display.height,
        )
    }

    fun coverLayout(
        hostWidthPx: Int,
        hostHeightPx: Int,
        raw: RawFrameSize,
    ): CoverLayout = coverLayout(hostWidthPx, hostHeightPx, displayFrameSize(raw))

    fun coverRendererSize(
        parentWidthPx: Int,
        parentHeightPx: Int,
        displayFrameWidthPx: Int,
        displayFrameHeightPx: Int,
    ): Pair<Int, Int> {
        // Runs the full cover layout and keeps only the render size.
        val layout = coverLayout(
            parentWidthPx,
            parentHeightPx,
            DisplayFrameSize(displayFrameWidthPx, displayFrameHeightPx),
        )
        return layout.renderWidth to layout.renderHeight
    }

    /**
     * True when the trimmed, non-empty selected session key belongs to a participant with a webcam.
     */
    fun shouldKeepWebcamFullscreen(
        selectedSessionKey: String?,
        participantSessionKeysWithWebcam: Set<String>,
    ): Boolean {
        // A null or blank key returns false before the lookup. The trimmed key must match a set
        // entry exactly.
        val selected = selectedSessionKey?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        return selected in participantSessionKeysWithWebcam
    }

    /** Fixed outer tile geometry shared by every camera state. */
    val ParticipantTileCornerRadius = 16.dp
    val ParticipantTilePadding = 14.dp
    val ParticipantTileHeight = 168.dp
    val ParticipantAvatarSize = 56.dp

    /**
     * Checks only the given heights and the camera off/on radii. With all defaults it is always
     * true.
     */
    fun sameOuterGeometry(
        cameraOffHeight: Dp = ParticipantTileHeight,
        cameraOnHeight: Dp = ParticipantTileHeight,
        connectingHeight: Dp = ParticipantTileHeight,
        errorHeight: Dp = ParticipantTileHeight,
        cameraOffRadius: Dp = ParticipantTileCornerRadius,
        cameraOnRadius: Dp = ParticipantTileCornerRadius,
    ): Boolean = cameraOffHeight == cameraOnHeight &&
        cameraOffHeight == connectingHeight &&
        cameraOffHeight == errorHeight &&
        cameraOffRadius == cameraOnRadius

    fun shouldShowFullCardVideo(
        webcamOn: Boolean,
        hasWebcamTrack: Boolean,
        screenSharing: Boolean,
    ): Boolean = webcamOn && hasWebcamTrack && !screenSharing

    enum class VideoPresentation {
        Tile,
        Contain,
        Fullscreen,
    }

    /** Fits the frame inside the host, scaled by zoom (at least 1), with the pan clamped to the overflow. */
    fun containLayout(
        hostWidth: Int,
        hostHeight: Int,
        raw: RawFrameSize,
        zoom: Float = 1f,
        panX: Float = 0f,
        panY: Float = 0f,
    ): ContainLayout {
        val display = displayFrameSize(raw)
        if (display.width <= 0 || display.height <= 0 || hostWidth <= 0 || hostHeight <= 0) {
            return ContainLayout(hostWidth, hostHeight, 0, 0, 0f, 0f)
        }
        // Taking the smaller ratio fits the whole frame. Zoom is floored at 1, so the render is
        // never smaller than the fitted size.
        val baseScale = min(
            hostWidth.toFloat() / display.width.toFloat(),
            hostHeight.toFloat() / display.height.toFloat(),
        )
        val scale = baseScale * zoom.coerceAtLeast(1f)
        // toInt truncates the size, and the floor of 1 keeps at least one pixel per side.
        val renderWidth = (display.width * scale).toInt().coerceAtLeast(1)
        val renderHeight = (display.height * scale).toInt().coerceAtLeast(1)
        // The pan limit is half the overflow, or 0 on an axis where the render fits. For a 400x300
        // host, a 1280x720 frame and zoom 2, the scale is 0.625 and the render 800x450, so maxPanX
        // is 200 and maxPanY is 75.
        val maxPanX = ((renderWidth - hostWidth).toFloat() / 2f).coerceAtLeast(0f)
        val maxPanY = ((renderHeight - hostHeight).toFloat() / 2f).coerceAtLeast(0f)
        val pan = Pair(panX.coerceIn(-maxPanX, maxPanX), panY.coerceIn(-maxPanY, maxPanY))
        // Continuing that example, a requested panX of 500 clamps to 200, so offsetX = (400 - 800)
        // / 2 + 200 = 0 and the left edge meets the host. toInt truncates toward zero.
        val offsetX = ((hostWidth - renderWidth).toFloat() / 2f + pan.first).toInt()
        val offsetY = ((hostHeight - renderHeight).toFloat() / 2f + pan.second).toInt()
        return ContainLayout(
            renderWidth = renderWidth,
            renderHeight = renderHeight,
            offsetX = offsetX,
            offsetY = offsetY,
            panX = pan.first,
            panY = pan.second,
        )
    }
}

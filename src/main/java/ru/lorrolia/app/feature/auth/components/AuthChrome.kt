/*
 * Builds the shared backdrop and logo for the auth screens. AuthScreenBackground fills its area
 * with the base background color, paints three soft radial glows over it, and then places the
 * caller's content on top, aligned to the top start. LorroliaAuthLogo shows the logo drawable at a
 * given width and gets its height from a fixed aspect ratio.
 */
package ru.lorrolia.app.feature.auth.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors

@Composable
fun AuthScreenBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The modifier order matters: background paints first and drawBehind paints the glows over it,
    // but both stay beneath the content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LorroliaColors.Background)
            .drawBehind {
                // Size is read on each draw, so the glows follow the Box's current bounds. Radius
                // depends on width only, so a 400px-wide box gets 440px glows.
                val w = size.width
                val h = size.height

                // Top-left accent
                drawGlow(
                    w = w,
                    h = h,
                    centerColor = Color(0x4D2F6BFF),
                    cx = 0.05f,
                    cy = -0.03f,
                    radius = w * 1.1f,
                )

                // Right edge
                drawGlow(
                    w = w,
                    h = h,
                    centerColor = Color(0x2E7A4DFF),
                    cx = 1.00f,
                    cy = 0.35f,
                    radius = w * 1.1f,
                )

                // Bottom
                drawGlow(
                    w = w,
                    h = h,
                    centerColor = Color(0x2414B8C8),
                    cx = 0.40f,
                    cy = 1.05f,
                    radius = w * 1.1f,
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/**
 * Each glow fills the whole draw area and fades from centerColor to transparent. Later calls paint
 * over earlier ones. cx and cy are fractions of the size and may fall outside 0..1, putting the
 * center off-screen: cy = -0.03 on a 1000px height gives y = -30.
 */
private fun DrawScope.drawGlow(
    w: Float,
    h: Float,
    centerColor: Color,
    cx: Float,
    cy: Float,
    radius: Float,
) {
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(centerColor, Color.Transparent),
            center = Offset(w * cx, h * cy),
            radius = radius,
        ),
    )
}

/**
 * Height comes from the width and the ratio, so the default 180.dp gives about 87.2.dp tall.
 */
@Composable
fun LorroliaAuthLogo(
    modifier: Modifier = Modifier,
    logoWidth: Dp = 180.dp,
    testTag: String = "auth_logo",
) {
    Image(
        painter = painterResource(R.drawable.lorrolia_logo_auth),
        contentDescription = stringResource(R.string.lorrolia_logo_cd),
        modifier = modifier
            .width(logoWidth)
            .aspectRatio(LogoAspectRatio)
            .testTag(testTag),
        contentScale = ContentScale.Fit,
    )
}

// Width-to-height ratio of the logo artwork.
private const val LogoAspectRatio = 2.0643275f

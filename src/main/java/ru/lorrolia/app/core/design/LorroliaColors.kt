/*
 * Holds the app's fixed color values and gradient brushes as properties of one singleton object.
 * LorroliaTheme maps them into a Material dark color scheme, and LorroliaTypography uses them for
 * its text colors.
 */
package ru.lorrolia.app.core.design

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Палитра Lorrolia. */
object LorroliaColors {
    val Background = Color(0xFF070A14)
    /**
     * Same value as Background, so AuthBackgroundBrush starts and ends on one color, with
     * BackgroundMid between them.
     */
    val BackgroundDeep = Color(0xFF070A14)
    val BackgroundMid = Color(0xFF0D1120)

    val Surface = Color(0xFF131829)
    val SurfaceElevated = Color(0xFF1E2438)
    val Glass = Color(0xFFFFFFFF).copy(alpha = 0.07f)
    val Border = Color(0xFFFFFFFF).copy(alpha = 0.12f)

    val Primary = Color(0xFF5B8DEF)
    val PrimaryBright = Color(0xFF8EB4F8)
    val PrimaryBlue = Color(0xFF4285FF)

    val AccentIndigo = Color(0xFF6366F1)
    val AccentViolet = Color(0xFF8B5CF6)

    val OnPrimary = Color(0xFFF4F7FF)
    val TextPrimary = Color(0xFFF4F7FF)
    val TextSecondary = Color(0xFF9DA8BC)
    val TextDisabled = Color(0xFF6B7588)

    val Error = Color(0xFFE5484D)
    val Success = Color(0xFF5FBF8A)

    /**
     * Aliases read their source when the object initializes, top to bottom, so each must stay
     * below the value it names; editing the source changes the alias too.
     */
    val Accent = AccentIndigo
    val Danger = Error
    val StatusWarning = Color(0xFFF5A524)
    val SpeechIndicator = Success
    val TextMuted = TextDisabled
    val TextTertiary = TextDisabled
    val SurfaceBorder = Border
    val BorderSubtle = Color(0xFFFFFFFF).copy(alpha = 0.08f)

    val Ripple = PrimaryBright.copy(alpha = 0.18f)

    /** Accent for the Level 1 indicator. */
    val Level1Dot = Color(0xFF3B82F6)

    /** Accent for the Level 2 indicator (the palette's accent violet). */
    val Level2Dot = AccentViolet

    val LogoGlow = Color(0xFF5B8CFF).copy(alpha = 0.16f)
    /**
     * Repeats the SurfaceElevated literal instead of referencing it, so changing one leaves the
     * other as it is.
     */
    val SecondaryButton = Color(0xFF1E2438)
    val SecondaryButtonBorder = Color(0xFFFFFFFF).copy(alpha = 0.14f)

    val AuthBackgroundBrush: Brush = Brush.verticalGradient(
        colors = listOf(BackgroundDeep, BackgroundMid, Background),
    )
    val PrimaryGradient: Brush = Brush.linearGradient(
        colors = listOf(Color(0xFF3F7BFF), Color(0xFF2F5FE0)),
    )

    val OutgoingBubble: Brush = Brush.linearGradient(
        colors = listOf(Color(0xFF2F62D9), Color(0xFF3B48C4)),
    )
}

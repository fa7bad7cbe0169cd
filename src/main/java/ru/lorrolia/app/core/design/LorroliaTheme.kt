/*
 * Builds one dark Material 3 color scheme from LorroliaColors and passes it to MaterialTheme,
 * together with LorroliaTypography. The content then goes inside a full-size Surface painted with
 * the palette background. Screens placed inside LorroliaTheme get these values when they read
 * MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package ru.lorrolia.app.core.design

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Roles not listed here keep darkColorScheme's defaults. Several container roles collapse onto
 * Surface or SurfaceElevated, and errorContainer is Error at 0.16 alpha.
 */
private val LorroliaDarkColorScheme = darkColorScheme(
    primary = LorroliaColors.Primary,
    onPrimary = LorroliaColors.OnPrimary,
    primaryContainer = LorroliaColors.SurfaceElevated,
    onPrimaryContainer = LorroliaColors.TextPrimary,
    inversePrimary = LorroliaColors.PrimaryBright,
    secondary = LorroliaColors.PrimaryBright,
    onSecondary = LorroliaColors.OnPrimary,
    background = LorroliaColors.Background,
    onBackground = LorroliaColors.TextPrimary,
    surface = LorroliaColors.Surface,
    onSurface = LorroliaColors.TextPrimary,
    surfaceVariant = LorroliaColors.SurfaceElevated,
    onSurfaceVariant = LorroliaColors.TextSecondary,
    inverseSurface = LorroliaColors.SurfaceElevated,
    inverseOnSurface = LorroliaColors.TextPrimary,
    error = LorroliaColors.Error,
    onError = LorroliaColors.TextPrimary,
    errorContainer = LorroliaColors.Error.copy(alpha = 0.16f),
    onErrorContainer = LorroliaColors.TextPrimary,
    outline = LorroliaColors.Border,
    outlineVariant = LorroliaColors.Border.copy(alpha = 0.16f),
    surfaceContainer = LorroliaColors.Surface,
    surfaceContainerHigh = LorroliaColors.SurfaceElevated,
    surfaceContainerHighest = LorroliaColors.SurfaceElevated,
    surfaceContainerLow = LorroliaColors.Surface,
    surfaceContainerLowest = LorroliaColors.Background,
)

@Composable
fun LorroliaTheme(content: @Composable () -> Unit) {
    // Тема только тёмная.
    MaterialTheme(
        colorScheme = LorroliaDarkColorScheme,
        typography = LorroliaTypography,
    ) {
        // Fills the screen with Background, so the content sits on the palette color. Through
        // contentColorFor, it also makes onBackground (TextPrimary) the default content color for
        // everything inside.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = LorroliaColors.Background,
            content = content,
        )
    }
}

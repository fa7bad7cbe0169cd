/*
 * Holds two shared composable icon lambdas for previous-track and next-track controls. Each is
 * built once as a field of this object, so callers reuse one instance instead of creating a new
 * lambda on each composition. Both draw a filled Material icon tinted with the app's primary text
 * color.
 */
package ru.lorrolia.app.feature.dialogs.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * The unchecked casts turn each lambda instance returned by composableLambdaInstance into a plain
 * composable function type, so the fields can be called directly.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$DialogsCategoryBubbleKt` {
    // "Previous track" button icon
    internal val `lambda$1595450645`: @Composable () -> Unit = composableLambdaInstance(
        1595450645,
        false,
        @Composable {
            // The content description gives screen readers a spoken label, since the icon shows no
            // text.
            Icon(
                imageVector = Icons.Filled.SkipPrevious,
                contentDescription = "Предыдущий трек",
                tint = LorroliaColors.TextPrimary
            )
        }) as @Composable () -> Unit

    // "Next track" button icon
    internal val `lambda$_1524074227`: @Composable () -> Unit = composableLambdaInstance(
        -1524074227,
        false,
        @Composable {
            // Mirrors the previous-track icon, differing only in image and label, so a tint change
            // should be made to both.
            Icon(
                imageVector = Icons.Filled.SkipNext,
                contentDescription = "Следующий трек",
                tint = LorroliaColors.TextPrimary
            )
        }) as @Composable () -> Unit
}

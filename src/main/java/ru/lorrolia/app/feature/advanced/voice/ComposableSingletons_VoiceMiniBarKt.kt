/*
 * Keeps a single composable block that draws the call-end icon for the mini bar, fixed at 22.dp,
 * tinted TextPrimary, and gated by the change mask like the other blocks in this package.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.lorrolia.app.core.design.LorroliaColors

/** Lambda-синглтон VoiceMiniBar — рисует Icon. */
internal object `ComposableSingletons$VoiceMiniBarKt` {
      internal val `lambda$-1155872866`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1155872866, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  // Modifier.size(22.dp) fixes the icon's bounds, so it does not take the Icon's
                  // default size.
                  Icon(imageVector = Icons.Filled.CallEnd, contentDescription = "Выйти из канала", modifier = Modifier.size(22.dp), tint = LorroliaColors.TextPrimary)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>
}

/*
 * Holds three fixed composable Text labels. "Отмена" in secondary color and "Открепить" at 12 sp
 * are row content, while "Переслать" in primary color takes no receiver, so it fits any composable
 * slot.
 */
package ru.lorrolia.app.feature.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.lorrolia.app.core.design.LorroliaColors

object `ComposableSingletons$MessageActionsKt` {
    internal val `lambda$_1332943305`: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = LorroliaColors.TextSecondary)
    }

    internal val `lambda$1279305232`: @Composable () -> Unit = {
        Text("Переслать", color = LorroliaColors.TextPrimary)
    }

    internal val `lambda$912911996`: @Composable RowScope.() -> Unit = {
        Text("Открепить", color = LorroliaColors.TextSecondary, fontSize = 12.sp)
    }
}

/*
 * Holds two fixed composable Text labels for row content: "Открыть приглашение" in OnPrimary color
 * and "Закрыть" in default style.
 */
package ru.lorrolia.app.feature.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.lorrolia.app.core.design.LorroliaColors

object `ComposableSingletons$InviteCardKt` {
    internal val `lambda$1621941321`: @Composable RowScope.() -> Unit = {
        Text("Открыть приглашение", color = LorroliaColors.OnPrimary)
    }

    internal val `lambda$480407883`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
}

/*
 * Holds two fixed composable Text labels in default style: "Готово" as row content and "Реакции"
 * as a composable with no receiver.
 */
package ru.lorrolia.app.feature.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$ReactionSettingsDialogKt` {
    internal val `lambda$_1575797364`: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    internal val `lambda$_1805243547`: @Composable () -> Unit = {
        Text("Реакции")
    }
}

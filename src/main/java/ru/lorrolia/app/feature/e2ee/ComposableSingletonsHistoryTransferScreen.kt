/*
 * Supplies the fixed back icon and button labels of the history transfer screen as Compose lambda
 * instances. They are created once with the object and reused across compositions. Each is built
 * by composableLambdaInstance with a numeric key that matches its field name, where a leading
 * underscore means a negative key, and with false as its second argument. Every field except the
 * back icon takes a RowScope receiver that it ignores, so it matches row-shaped content slots.
 */
package ru.lorrolia.app.feature.e2ee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Static composable content for the history transfer screen.
 */
internal object `ComposableSingletons$HistoryTransferScreenKt` {

    /**
     * Unlike the other fields, this one takes no receiver. The icon carries its own content
     * description for accessibility, and the auto-mirrored arrow flips direction in right-to-left
     * layouts.
     */
    internal val `lambda$_100726141`: @Composable () -> Unit = composableLambdaInstance(
        -100726141,
        false,
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
                tint = LorroliaColors.TextPrimary,
            )
        },
    ) as @Composable () -> Unit

    internal val `lambda$_1142545655`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1142545655,
        false,
        @Composable { _: RowScope ->
            androidx.compose.material3.Text(
                text = "Создать код переноса",
            )
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * The two copy labels use the PrimaryBright palette colour, while the remaining labels keep
     * the default Text colour.
     */
    internal val `lambda$115043762`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        115043762,
        false,
        @Composable { _: RowScope ->
            androidx.compose.material3.Text(
                text = "Копировать",
                color = LorroliaColors.PrimaryBright,
            )
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_983480284`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -983480284,
        false,
        @Composable { _: RowScope ->
            androidx.compose.material3.Text(
                text = "Получить историю",
            )
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_253204623`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -253204623,
        false,
        @Composable { _: RowScope ->
            androidx.compose.material3.Text(
                text = "Копировать код сеанса",
                color = LorroliaColors.PrimaryBright,
            )
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_270357834`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -270357834,
        false,
        @Composable { _: RowScope ->
            androidx.compose.material3.Text(
                text = "Готово",
            )
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * This field and the next one render identical text but are kept as two separate instances
     * with different keys.
     */
    internal val `lambda$_187569324`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -187569324,
        false,
        @Composable { _: RowScope ->
            androidx.compose.material3.Text(
                text = "Создать новый сеанс",
            )
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_782974696`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -782974696,
        false,
        @Composable { _: RowScope ->
            androidx.compose.material3.Text(
                text = "Создать новый сеанс",
            )
        },
    ) as @Composable RowScope.() -> Unit
}

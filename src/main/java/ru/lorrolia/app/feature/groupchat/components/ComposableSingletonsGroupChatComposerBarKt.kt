/*
 * Holds five composable lambdas for the group-chat composer bar, each built once by
 * composableLambdaInstance and stored in a val so callers reuse one instance instead of creating a
 * new lambda on every recomposition. Four of them draw a single Icon and one draws a Text. Every
 * block reads only constants, which is why each is created with tracked = false. The cast to a
 * plain composable function type lets callers pass these vals straight into content slots.
 */
package ru.lorrolia.app.feature.groupchat.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Лямбды из GroupChatComposerBar.kt, закэшированные как синглтоны.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$GroupChatComposerBarKt` {

    /**
     * Close icon for cancelling a reply, tinted with the secondary text colour.
     */
    internal val `lambda$-404055468`: @Composable () -> Unit = composableLambdaInstance(
        key = -404055468,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Отменить ответ",
                tint = LorroliaColors.TextSecondary,
            )
        },
    ) as @Composable () -> Unit

    /**
     * The RowScope receiver lets this "Delete" label be passed wherever content expects a RowScope
     * lambda.
     */
    internal val `lambda$-1496048714`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1496048714,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = "Удалить",
                color = LorroliaColors.TextSecondary,
            )
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * Uses the same Close vector as the reply-cancel icon, but a distinct description so
     * accessibility services tell the two actions apart.
     */
    internal val `lambda$-1576614413`: @Composable () -> Unit = composableLambdaInstance(
        key = -1576614413,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Отменить запись",
                tint = LorroliaColors.TextSecondary,
            )
        },
    ) as @Composable () -> Unit

    /**
     * The Stop icon uses the bright primary tint, so it stands out from the grey cancel icons.
     */
    internal val `lambda$-2062364594`: @Composable () -> Unit = composableLambdaInstance(
        key = -2062364594,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Filled.Stop,
                contentDescription = "Остановить запись",
                tint = LorroliaColors.PrimaryBright,
            )
        },
    ) as @Composable () -> Unit

    /**
     * Sized to 14.dp, smaller than the Material3 default of 24.dp.
     */
    internal val `lambda$1439418299`: @Composable () -> Unit = composableLambdaInstance(
        key = 1439418299,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Удалить",
                modifier = Modifier.size(14.dp),
                tint = LorroliaColors.TextPrimary,
            )
        },
    ) as @Composable () -> Unit
}

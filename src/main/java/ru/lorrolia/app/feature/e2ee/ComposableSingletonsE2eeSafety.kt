/*
 * Holds the fixed Compose content for the E2EE safety-code UI as shared lambda instances. Each one
 * is built once, when the object is first accessed, and is then reused instead of a new lambda
 * being made on every composition. Each field wraps a single Text call through
 * composableLambdaInstance, whose first argument is a key equal to the number in the field name; a
 * leading underscore in the name stands for a minus sign.
 */
package ru.lorrolia.app.feature.e2ee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Static UI labels for the E2EE safety code UI.
 */
internal object `ComposableSingletons$E2eeSafetyKt` {

    /**
     * The RowScope receiver is ignored and exists only so the lambda fits row-shaped content
     * slots.
     */
    internal val `lambda$1322447074`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1322447074,
        false,
        @Composable { _: RowScope ->
            androidx.compose.material3.Text(text = "Скопировать")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_2006125359`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -2006125359,
        false,
        @Composable { _: RowScope ->
            androidx.compose.material3.Text(text = "Готово")
        },
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$606123178`: @Composable () -> Unit = composableLambdaInstance(
        606123178,
        false,
        @Composable {
            androidx.compose.material3.Text(
                text = "Код безопасности",
            )
        },
    ) as @Composable () -> Unit

    /**
     * Shows the same text as the previous field, but it takes a RowScope receiver and a fixed
     * colour literal instead of a palette entry, so the two fields are not interchangeable.
     */
    internal val `lambda$1021507428`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1021507428,
        false,
        @Composable { _: RowScope ->
            androidx.compose.material3.Text(
                text = "Код безопасности",
                color = Color(4293374026),
            )
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * Unlike the other labels here, this one takes its text colour from the shared LorroliaColors
     * palette.
     */
    internal val `lambda$1030305165`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1030305165,
        false,
        @Composable { _: RowScope ->
            androidx.compose.material3.Text(
                text = "Понятно",
                color = LorroliaColors.TextSecondary,
            )
        },
    ) as @Composable RowScope.() -> Unit
}

/*
 * Supplies fixed slot content for Material 3 components: button labels as Text, dialog and field
 * text, and two icons. Each value is a lambda that captures no state, so one instance is reused on
 * every call and recomposition.
 */
package ru.lorrolia.app.feature.advanced

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.lorrolia.app.core.design.LorroliaColors

// Static composable lambdas shared by the AdvancedTopicsScreen composables.
object `ComposableSingletons$AdvancedTopicsScreenKt` {
    /**
     * The RowScope receiver matches slots typed RowScope.() -> Unit, the type Material 3 buttons
     * use for their content, so these can be passed there directly.
     */
    internal val `lambda$_1575183018`: @Composable RowScope.() -> Unit = {
        Text("Вступить")
    }

    internal val `lambda$1076122623`: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    internal val `lambda$1077685284`: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    /**
     * contentDescription gives screen readers a label, because the icon shows no visible text.
     */
    internal val `lambda$1904030389`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "Создать тему",
        )
    }

    internal val `lambda$1132821056`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val `lambda$729497383`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * A plain () -> Unit type fits slots with no receiver scope.
     */
    internal val `lambda$1316959037`: @Composable () -> Unit = {
        Text("Название")
    }

    internal val `lambda$_469670023`: @Composable RowScope.() -> Unit = {
        Text("Изменить")
    }

    internal val `lambda$_862928836`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val `lambda$_765712808`: @Composable RowScope.() -> Unit = {
        Text("Сохранить")
    }

    /**
     * Repeated labels such as "Отмена" are separate values, so editing one leaves the others
     * unchanged.
     */
    internal val `lambda$1796210838`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val `lambda$240797105`: @Composable () -> Unit = {
        Text("Изменить тему")
    }

    internal val `lambda$385445440`: @Composable () -> Unit = {
        Text("Название")
    }

    internal val `lambda$_1061755593`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val `lambda$1500168053`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * The tint is fixed to LorroliaColors.TextPrimary instead of following the surrounding content
     * color, which Icon uses by default.
     */
    internal val `lambda$1399691400`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            tint = LorroliaColors.TextPrimary,
        )
    }
}

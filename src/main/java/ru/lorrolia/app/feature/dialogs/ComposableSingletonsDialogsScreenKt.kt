/*
 * Supplies fixed icon and text content for a dialogs screen: toolbar and overflow menu entries,
 * confirmation and cancel labels, a search section header, search-field icons and a retry label.
 * Every value is a stateless composable lambda stored in a val of this object, so each is built
 * once when the object initializes and the same instance is handed out on every use. Some labels
 * are literal text while others come from string resources.
 */
package ru.lorrolia.app.feature.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors

object `ComposableSingletons$DialogsScreenKt` {

    /**
     * The icon carries a literal description, so screen readers announce it with that text in
     * every locale.
     */
    internal val `lambda$824498040`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "Создать или добавить",
            tint = LorroliaColors.TextPrimary
        )
    }

    internal val `lambda$801629423`: @Composable () -> Unit = {
        Text(text = "Добавить друга")
    }

    internal val `lambda$_1714223628`: @Composable () -> Unit = {
        Text(text = "Создать чат")
    }

    internal val `lambda$_754617507`: @Composable () -> Unit = {
        Text(text = "Создать канал")
    }

    /**
     * stringResource is read during composition, so this label follows the current configuration's
     * language, unlike the literal labels nearby.
     */
    internal val `lambda$2043496367`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = stringResource(id = R.string.dialogs_menu_cd),
            tint = LorroliaColors.TextPrimary
        )
    }

    internal val `lambda$1541591910`: @Composable () -> Unit = {
        Text(text = "Друзья")
    }

    internal val `lambda$256489935`: @Composable () -> Unit = {
        Text(text = "Вступить по ссылке")
    }

    internal val `lambda$_1387458834`: @Composable () -> Unit = {
        Text(text = "Настройки")
    }

    internal val `lambda$1263559693`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.home_logout))
    }

    internal val `lambda$701756263`: @Composable () -> Unit = {
        // Intentionally renders nothing.
    }

    /**
     * RowScope receivers let these lambdas fill slots that take row content, such as a button's
     * content.
     */
    internal val `lambda$_4133594`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * The affirmative label uses the error color, setting it apart from the neutral cancel labels.
     */
    internal val `lambda$1036213605`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Да",
            color = LorroliaColors.Error
        )
    }

    internal val `lambda$_1069100825`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * LazyItemScope lets this header be emitted as a single item inside a lazy list.
     */
    internal val `lambda$703713323`: @Composable LazyItemScope.() -> Unit = {
        GlobalSearchHeader("Уже у вас")
    }

    /**
     * Unlike the search icon below, this one has a description, so assistive tools expose it as an
     * actionable control.
     */
    internal val `lambda$_674277564`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Очистить",
            tint = LorroliaColors.TextSecondary
        )
    }

    /**
     * A null description marks the icon as decorative, so accessibility services skip it.
     */
    internal val `lambda$1920604417`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            tint = LorroliaColors.TextSecondary
        )
    }

    internal val `lambda$_962896370`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.bootstrap_retry),
            color = LorroliaColors.PrimaryBright
        )
    }

    /**
     * The text color is set explicitly instead of relying on the surrounding default.
     */
    internal val `lambda$786094699`: @Composable () -> Unit = {
        Text(
            text = "Заглушить уведомления",
            color = LorroliaColors.TextPrimary
        )
    }
}

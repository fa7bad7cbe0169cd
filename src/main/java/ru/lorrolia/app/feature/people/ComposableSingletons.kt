/*
 * Holds fixed Compose UI fragments as vals of one object: mostly Text labels, plus a clear Icon
 * and an empty lambda. They keep no state and need no call order. Each is built once when the
 * object is first used and can be passed straight into a slot parameter.
 */
package ru.lorrolia.app.feature.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Shared composable lambdas (button labels, placeholders, icons) used by the people screens.
 */
internal object `ComposableSingletons$PeopleScreensKt` {

    /**
     * Emits nothing, so any slot given this lambda stays visually empty.
     */
    val `lambda$-504543192`: @Composable () -> Unit = {}

    /**
     * The RowScope receiver fits slots whose content runs inside a Row, such as Material3 button
     * content.
     */
    val `lambda$236917763`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Нет",
            color = LorroliaColors.TextSecondary,
        )
    }

    val `lambda$386390956`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Принять",
            color = LorroliaColors.PrimaryBright,
        )
    }

    /**
     * The contentDescription is read by accessibility services. The tint is fixed rather than
     * inherited.
     */
    val `lambda$1330002158`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Очистить",
            tint = LorroliaColors.TextSecondary,
        )
    }

    /**
     * It has no RowScope receiver, so it suits plain slots such as a text field placeholder or
     * label.
     */
    val `lambda$-1780642609`: @Composable () -> Unit = {
        Text(
            text = "ID или имя пользователя",
        )
    }

    /**
     * With no color argument, Text falls back to its style and then to the surrounding content
     * color.
     */
    val `lambda$1009439178`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Написать",
        )
    }

    val `lambda$776390468`: @Composable RowScope.() -> Unit = {
        Text(
            text = "В друзьях",
        )
    }

    val `lambda$19065069`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Принять заявку",
        )
    }

    val `lambda$1439855372`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Заявка отправлена",
        )
    }

    val `lambda$68816141`: @Composable RowScope.() -> Unit = {
        Text(
            text = "В друзья",
        )
    }

    /**
     * The two escapes form one UTF-16 surrogate pair and must stay adjacent and in order.
     */
    val `lambda$1613082088`: @Composable RowScope.() -> Unit = {
        Text(
            text = "\ud83c\udf81 Подарить",
        )
    }

    val `lambda$-1227718415`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Олики: магазин и мой стиль",
        )
    }

    val `lambda$-624519836`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Поблагодарить",
            color = LorroliaColors.PrimaryBright,
        )
    }

    /**
     * A literal opaque ARGB color, so changes to LorroliaColors do not affect it.
     */
    val `lambda$-1996116`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Пожаловаться",
            color = Color(0xFFFF6B6B),
        )
    }

    val `lambda$-703089381`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
        )
    }

    /**
     * It also has no RowScope receiver, unlike the other labels from Отмена back to Нет.
     */
    val `lambda$-507695052`: @Composable () -> Unit = {
        Text(
            text = "Причина жалобы",
        )
    }
}

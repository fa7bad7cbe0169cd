/*
 * Holds the fixed pieces of the channel screens (icons, labels, attachment images) as composable
 * lambda values stored once in a singleton object. Any caller that reads a field always gets the
 * same lambda instance. The lambdas use three receiver kinds: plain `() -> Unit` slots, `RowScope`
 * slots for button content, and one `LazyItemScope` item. None of them captures or shares state.
 * Each reads only `LorroliaColors`, fixed strings, sizes and drawable resources, so no call order is
 * needed.
 */
package ru.lorrolia.app.feature.channels

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors

// Composable lambdas without captured state, shared by the channel screens.
internal object `ComposableSingletons$ChannelScreensKt` {
    /**
     * The Add icon is tinted with `textPrimary`. Its non-null `contentDescription` is what
     * accessibility services announce for it.
     */
    internal val `lambda$169915550`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "Создать",
            tint = LorroliaColors.TextPrimary
        )
    }

    /**
     * The same "Название" label appears again at the field below, as a separate instance, so a
     * wording change must be made in both places.
     */
    internal val `lambda$1232696541`: @Composable () -> Unit = {
        Text(text = "Название")
    }

    /**
     * The Close icon takes `textSecondary`, a dimmer tint than the Add icon above, and still
     * carries a spoken description.
     */
    internal val `lambda$652798334`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Очистить",
            tint = LorroliaColors.TextSecondary
        )
    }

    internal val `lambda$1119929232`: @Composable () -> Unit = {
        Text(text = "Вступить по приглашению")
    }

    internal val `lambda$302645141`: @Composable () -> Unit = {
        Text(text = "Ссылка или код")
    }

    /**
     * The `RowScope` receiver means this lambda fits only a slot that supplies a `RowScope`, such
     * as Material3 `Button` content. It cannot be passed where a plain `() -> Unit` is expected.
     */
    internal val `lambda$1862416887`: @Composable RowScope.() -> Unit = {
        Text(text = "Вступить")
    }

    /**
     * Identical "Отмена" lambdas also exist as fields of their own further down (78, 130, 216, 224
     * and 244). Renaming the button text means editing every one of them.
     */
    internal val `lambda$1172585397`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val `lambda$1306904117`: @Composable () -> Unit = {
        Text(text = "Название")
    }

    internal val `lambda$-625410658`: @Composable () -> Unit = {
        Text(text = "Описание")
    }

    internal val `lambda$-2096207283`: @Composable RowScope.() -> Unit = {
        Text(text = "Создать")
    }

    internal val `lambda$581319563`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * The overflow-menu icon uses the primary tint and a description, so screen readers announce
     * it as the channel menu.
     */
    internal val `lambda$2054930477`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "Меню канала",
            tint = LorroliaColors.TextPrimary
        )
    }

    internal val `lambda$-540811306`: @Composable () -> Unit = {
        Text(text = "О канале")
    }

    internal val `lambda$-1860436424`: @Composable () -> Unit = {
        Text(text = "Поделиться")
    }

    internal val `lambda$1505604145`: @Composable () -> Unit = {
        Text(text = "Управление каналом")
    }

    internal val `lambda$-423871576`: @Composable () -> Unit = {
        Text(text = "Подписчики")
    }

    internal val `lambda$1014181289`: @Composable () -> Unit = {
        Text(text = "Реакции")
    }

    internal val `lambda$1322330536`: @Composable () -> Unit = {
        Text(text = "Отписаться")
    }

    /**
     * The `LazyItemScope` receiver ties this text to a lazy list item block. The 24.dp padding is
     * added on all four sides of the empty-feed message, which is shown in `textSecondary`.
     */
    internal val `lambda$1656520107`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Пока нет публикаций",
            modifier = Modifier.padding(all = 24.dp),
            color = LorroliaColors.TextSecondary
        )
    }

    /**
     * The text colour is not set here. It comes from whatever content colour the enclosing
     * `RowScope` slot provides.
     */
    internal val `lambda$-2038136756`: @Composable RowScope.() -> Unit = {
        Text(text = "Подписаться")
    }

    internal val `lambda$-300292357`: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить")
    }

    internal val `lambda$2101990329`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val `lambda$-1200232684`: @Composable () -> Unit = {
        Text(text = "Изменить публикацию")
    }

    internal val `lambda$197809282`: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    /**
     * This reuses `Icons.Filled.Add` with a different description from the first Add icon, so the
     * two are not interchangeable for screen readers.
     */
    internal val `lambda$-2096918021`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "Добавить",
            tint = LorroliaColors.TextPrimary
        )
    }

    internal val `lambda$2042585124`: @Composable () -> Unit = {
        Text(text = "Фото или видео", color = LorroliaColors.TextPrimary)
    }

    /**
     * `painterResource` loads the drawable by its `R` id during composition. The null description
     * means the image itself is not announced. `size(26.dp)` fixes both width and height.
     */
    internal val `lambda$246409511`: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.attach_photo),
            contentDescription = null,
            modifier = Modifier.size(size = 26.dp)
        )
    }

    /**
     * The attachment labels here and at 150 and 174 set an explicit `textPrimary` colour, unlike
     * the plain labels, which inherit theirs.
     */
    internal val `lambda$1196819419`: @Composable () -> Unit = {
        Text(text = "Опрос", color = LorroliaColors.TextPrimary)
    }

    internal val `lambda$1648908318`: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.attach_poll),
            contentDescription = null,
            modifier = Modifier.size(size = 26.dp)
        )
    }

    internal val `lambda$-2003321444`: @Composable () -> Unit = {
        Text(text = "Розыгрыш", color = LorroliaColors.TextPrimary)
    }

    internal val `lambda$-1551232545`: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.attach_giveaway),
            contentDescription = null,
            modifier = Modifier.size(size = 26.dp)
        )
    }

    internal val `lambda$-40737338`: @Composable () -> Unit = {
        Text(text = "Публикация")
    }

    /**
     * The schedule icon shares its description text with the label at 209, which keeps the spoken
     * and visible wording identical.
     */
    internal val `lambda$-195404666`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Schedule,
            contentDescription = "Отложить пост",
            tint = LorroliaColors.TextSecondary
        )
    }

    /**
     * The Send arrow comes from `Icons.AutoMirrored`, so it flips in right-to-left layouts. It is
     * tinted with `primaryBright`, unlike most icons in this object.
     */
    internal val `lambda$-908523711`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons
                    .AutoMirrored
                    .Filled
                    .Send,
            contentDescription = "Опубликовать",
            tint = LorroliaColors.PrimaryBright
        )
    }

    internal val `lambda$1821335818`: @Composable () -> Unit = {
        Text(text = "Отложить пост")
    }

    internal val `lambda$824222214`: @Composable () -> Unit = {
    }

    internal val `lambda$-558848571`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val `lambda$-839206804`: @Composable RowScope.() -> Unit = {
        Text(text = "Опубликовать")
    }

    internal val `lambda$1532510062`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val `lambda$-327860877`: @Composable () -> Unit = {
        Text(text = "Розыгрыш")
    }

    internal val `lambda$-89006204`: @Composable () -> Unit = {
        Text(text = "Условия и приз")
    }

    /**
     * This label is the only place that states the hours unit for the giveaway duration. Anything
     * that reads the field's value must treat it as hours.
     */
    internal val `lambda$-855508229`: @Composable () -> Unit = {
        Text(text = "Завершить через, часов")
    }

    internal val `lambda$-1856564100`: @Composable () -> Unit = {
        Text(text = "Победителей")
    }

    internal val `lambda$-406029235`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val `lambda$1517221195`: @Composable RowScope.() -> Unit = {
        Text(text = "Опубликовать")
    }

    internal val `lambda$2028567122`: @Composable () -> Unit = {
        Text(text = "Опрос")
    }

    internal val `lambda$-2027545501`: @Composable () -> Unit = {
        Text(text = "Вопрос")
    }

    /**
     * A `RowScope` lambda like the button texts, so it can sit directly inside button content next
     * to other row children.
     */
    internal val `lambda$1411438113`: @Composable RowScope.() -> Unit = {
        Text(text = "Добавить вариант")
    }

    /**
     * `size(18.dp)` draws this delete icon smaller than Material's default 24.dp icon size.
     */
    internal val `lambda$1936907448`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = "Удалить комментарий",
            modifier = Modifier.size(size = 18.dp),
            tint = LorroliaColors.TextSecondary
        )
    }

    internal val `lambda$1255237187`: @Composable () -> Unit = {
        Text(text = "Комментарий")
    }

    /**
     * The same mirrored Send icon and tint as the publish icon, but with its own description,
     * because it sends a comment rather than publishing.
     */
    internal val `lambda$1137913128`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons
                    .AutoMirrored
                    .Filled
                    .Send,
            contentDescription = "Отправить",
            tint = LorroliaColors.PrimaryBright
        )
    }

    /**
     * The colour is built from a `Long` holding packed ARGB bits. `fontSize` is given in sp, so it
     * scales with the user's font-size setting.
     */
    internal val `lambda$-1784177902`: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить", color = Color(color = 4294929259L), fontSize = 13.sp)
    }
}

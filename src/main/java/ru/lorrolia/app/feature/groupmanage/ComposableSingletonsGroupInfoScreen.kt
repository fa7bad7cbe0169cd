/*
 * Holds fixed Compose UI fragments for the group info screen. Each one is a stored composable
 * lambda that draws a single Russian text label, so callers reuse one instance instead of building
 * a new lambda on every composition. The receiver type decides where each value fits:
 * LazyItemScope values go into lazy list items, RowScope values into row-scoped content slots, and
 * receiverless values into plain composable slots. None takes parameters or reads state other than
 * LorroliaColors tokens, so each always draws the same text, and anything dynamic must stay with the
 * caller.
 */
@file:Suppress("TooManyFunctions")

package ru.lorrolia.app.feature.groupmanage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.lorrolia.app.core.design.LorroliaColors

/**
 * Kotlin initializes this object once, on first access, so every reference to a property returns
 * the same lambda instance. Being internal, it is visible only inside this module.
 */
internal object `ComposableSingletons$GroupInfoScreenKt` {
  /**
   * Section header for a lazy list: 13 sp in the secondary text color, with 16 dp start and 12 dp
   * top padding.
   */
  internal val `lambda$983762723`: @Composable LazyItemScope.() -> Unit = @Composable { Text(
      text = "Заявки на вступление",
      color = LorroliaColors.TextSecondary,
      fontSize = 13.sp,
      modifier = Modifier.padding(
        start = 16.dp,
        top = 12.dp
      )
      ) }

  /**
   * Pairs with lambda$281447876. The secondary color here and primaryBright there are the only
   * visual difference between the two choices.
   */
  internal val `lambda$1750033371`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Нет",
      color = LorroliaColors.TextSecondary
      ) }

  internal val `lambda$281447876`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Принять",
      color = LorroliaColors.PrimaryBright
      ) }

  /**
   * Copies the styling of lambda$983762723 and adds 4 dp bottom padding. The two headers share no
   * code, so a style change must be made in both.
   */
  internal val `lambda$-979970816`: @Composable LazyItemScope.() -> Unit = @Composable { Text(
      text = "Участники",
      color = LorroliaColors.TextSecondary,
      fontSize = 13.sp,
      modifier = Modifier.padding(
        start = 16.dp,
        top = 12.dp,
        bottom = 4.dp
      )
      ) }

  internal val `lambda$97581557`: @Composable () -> Unit = @Composable { Text(text = "Заблокированные") }

  internal val `lambda$88289205`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Снять") }

  /**
   * Same content as lambda$-788894981, but a separate instance, so editing one label leaves the
   * other unchanged.
   */
  internal val `lambda$-1938727268`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Закрыть") }

  internal val `lambda$1247413844`: @Composable () -> Unit = @Composable { Text(text = "Журнал действий") }

  internal val `lambda$-788894981`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Закрыть") }

  internal val `lambda$-1651282146`: @Composable () -> Unit = @Composable { Text(text = "Удалить чат?") }

  internal val `lambda$164205343`: @Composable () -> Unit = @Composable { Text(text = "Сообщения, темы и участники будут стёрты для всех. Это нельзя отменить.") }

  /**
   * Color(0xFFFF6B6B) is a literal ARGB value, not an LorroliaColors token, so changes to LorroliaColors
   * do not reach it. The same literal is repeated in lambda$285741814 and lambda$489638204.
   */
  internal val `lambda$-864090473`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Удалить",
      color = Color(0xFFFF6B6B)
      ) }

  /**
   * One of several identical "Отмена" lambdas; each is edited independently.
   */
  internal val `lambda$-1528082791`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Отмена") }

  internal val `lambda$1314037630`: @Composable () -> Unit = @Composable { Text(text = "Покинуть группу?") }

  internal val `lambda$285741814`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Покинуть",
      color = Color(0xFFFF6B6B)
      ) }

  internal val `lambda$-378250504`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Отмена") }

  internal val `lambda$648382428`: @Composable () -> Unit = @Composable { Text(text = "Настройки группы") }

  /**
   * Same text as lambda$-576766170, kept as a separate value.
   */
  internal val `lambda$-1539124627`: @Composable () -> Unit = @Composable { Text(text = "Название") }

  internal val `lambda$-1288828572`: @Composable () -> Unit = @Composable { Text(text = "Описание") }

  /**
   * Sets no color, so it takes the content color its hosting slot provides, unlike the colored
   * labels above.
   */
  internal val `lambda$1435574101`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Сохранить") }

  internal val `lambda$771581783`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Отмена") }

  internal val `lambda$489638204`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Удалить",
      color = Color(0xFFFF6B6B)
      ) }

  internal val `lambda$1090587691`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Добавить роль") }

  internal val `lambda$-576766170`: @Composable () -> Unit = @Composable { Text(text = "Название") }

  internal val `lambda$2081715334`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Готово") }

  internal val `lambda$-1499058275`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Сохранить") }

  internal val `lambda$-933366145`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Отмена") }
}

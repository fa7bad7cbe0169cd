/*
 * Stores fixed composable text labels for the group moderation dialogs as reusable lambda values,
 * so each reference yields the same instance across recompositions. RowScope values fit row-scoped
 * slots, and receiverless values fit plain composable slots. None takes input, so the labels never
 * change at runtime, and the colors come only from LorroliaColors tokens.
 */
@file:Suppress("LongParameterList", "MaxLineLength")

package ru.lorrolia.app.feature.groupmanage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.lorrolia.app.core.design.LorroliaColors

internal object `ComposableSingletons$GroupModerationDialogsKt` {
  /**
   * Identical to lambda$-48476289 but a distinct instance, so each must be edited separately.
   */
  internal val `lambda$-934281180`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Отмена") }

  internal val `lambda$407985465`: @Composable () -> Unit = @Composable { Text(text = "Слова через запятую") }

  /**
   * Uses primaryBright, while the cancel labels set no color and fall back to the content color
   * their slot provides.
   */
  internal val `lambda$-1360835678`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Сохранить",
      color = LorroliaColors.PrimaryBright
      ) }

  internal val `lambda$-48476289`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Отмена") }

  internal val `lambda$-662887403`: @Composable () -> Unit = @Composable { Text(text = "Причина (её увидит участник)") }

  /**
   * Receiverless, yet it sets textPrimary explicitly, so its color does not depend on the content
   * color of the slot that hosts it.
   */
  internal val `lambda$-194716423`: @Composable () -> Unit = @Composable { Text(
      text = "Без права писать",
      color = LorroliaColors.TextPrimary
      ) }

  internal val `lambda$-1788177386`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Вернуть",
      color = LorroliaColors.PrimaryBright
      ) }

  internal val `lambda$-2128710926`: @Composable RowScope.() -> Unit = @Composable { Text(text = "Закрыть") }

  internal val `lambda$-564658917`: @Composable () -> Unit = @Composable { Text(text = "Название, например «Для друзей»") }

  internal val `lambda$2095740636`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Копировать",
      color = LorroliaColors.PrimaryBright
      ) }

  internal val `lambda$-1664194221`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Поделиться",
      color = LorroliaColors.PrimaryBright
      ) }

  /**
   * Uses LorroliaColors.Error, whereas the destructive labels on the group info screen use a literal
   * color. Changing this token does not change those labels.
   */
  internal val `lambda$253181204`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Отозвать",
      color = LorroliaColors.Error
      ) }

  internal val `lambda$1592122227`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Создать",
      color = LorroliaColors.PrimaryBright
      ) }

  internal val `lambda$627454730`: @Composable RowScope.() -> Unit = @Composable { Text(
      text = "Новая ссылка",
      color = LorroliaColors.PrimaryBright
      ) }

  /**
   * Like lambda$-194716423, it pins textPrimary instead of inheriting the content color.
   */
  internal val `lambda$1782009833`: @Composable () -> Unit = @Composable { Text(
      text = "Модерация",
      color = LorroliaColors.TextPrimary
      ) }
}

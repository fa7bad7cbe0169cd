/*
 * Holds the fixed pieces of the voice topic screen as fields of one object: Russian labels, dialog
 * messages and icons, each wrapped in a composable lambda. Each field is built once, through
 * composableLambdaInstance, when the object is first used, and every caller then shares that
 * instance. There are two shapes. Function2 blocks take the composer and a change mask. Function3
 * blocks also take a RowScope first. Every body follows one gate: shouldExecute reads the mask and
 * decides whether to emit the content or call skipToGroupEnd.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import ru.lorrolia.app.core.design.LorroliaColors

/** Lambda-синглтоны AdvancedVoiceTopicScreen. */
internal object `ComposableSingletons$AdvancedVoiceTopicScreenKt` {
      /**
       * The low two bits of the mask decide the first argument of shouldExecute. For $changed = 2,
       * 2 and 3 is 2, so the argument is false, and bit 0 (2 and 1 = 0) adds no force. For
       * $changed = 3 the masked value is 3, which is not 2, so the argument is true.
       */
      internal val `lambda$-96160451`: Function2<Composer, Int, Unit> = composableLambdaInstance(-96160451, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  Text(text = "Камера", color = LorroliaColors.TextPrimary)
            } else {
                  // Reached only when shouldExecute returns false. Skipping the group keeps the
                  // text emitted on the previous pass instead of emitting it again.
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      /**
       * The Close icon's contentDescription gives accessibility services a spoken label; the icon
       * itself shows no text.
       */
      internal val `lambda$260535594`: Function2<Composer, Int, Unit> = composableLambdaInstance(260535594, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  // The tint is fixed white, not taken from LorroliaColors, so theme changes leave
                  // this icon unchanged.
                  Icon(imageVector = Icons.Filled.Close, contentDescription = "Закрыть", tint = Color.White)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      internal val `lambda$-2075721210`: Function2<Composer, Int, Unit> = composableLambdaInstance(-2075721210, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  // No colour is passed, so the message takes whatever content colour its
                  // container provides.
                  Text(text = "Вы уже в этом голосовом канале")
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      /**
       * RowScope blocks test bits 0 and 4 (mask 17) instead of 3. For $changed = 16, 16 and 17 is
       * 16, so the argument is false and the body may be skipped. For $changed = 17 the masked
       * value is 17, which is not 16, so the argument is true.
       */
      internal val `lambda$885462757`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(885462757, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  Text(text = "К темам", color = LorroliaColors.PrimaryBright)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$-1319975964`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1319975964, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  // This "OK" label is a separate field from the one further down with the same
                  // text and colour. Each has its own key and its own instance, so changing one
                  // leaves the other as it is.
                  Text(text = "OK", color = LorroliaColors.PrimaryBright)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$1399790635`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1399790635, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  // Cancel and close labels in this object use TextSecondary, while confirming
                  // actions use PrimaryBright.
                  Text(text = "Отмена", color = LorroliaColors.TextSecondary)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$-1512688018`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1512688018, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  Text(text = "Повторить", color = LorroliaColors.PrimaryBright)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$2004568293`: Function2<Composer, Int, Unit> = composableLambdaInstance(2004568293, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  // The embedded "\n" forces the question onto its own line, whatever width the
                  // dialog gives the text.
                  Text(text = "Голосовой канал уже открыт на другом устройстве.\nХотите продолжить на этом устройстве?")
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      internal val `lambda$1829146221`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1829146221, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  // Same PrimaryBright colour as the other confirming labels, so it matches them
                  // under any LorroliaColors value.
                  Text(text = "Продолжить здесь", color = LorroliaColors.PrimaryBright)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$-1435683739`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1435683739, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  Text(text = "Скопировать", color = LorroliaColors.PrimaryBright)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$-1729541469`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1729541469, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  Text(text = "Закрыть", color = LorroliaColors.TextSecondary)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$-211868226`: Function2<Composer, Int, Unit> = composableLambdaInstance(-211868226, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  // Title text takes TextPrimary explicitly rather than relying on the container's
                  // content colour.
                  Text(text = "Диагностика видео", color = LorroliaColors.TextPrimary)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      internal val `lambda$1248965641`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1248965641, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  Text(text = "Открыть настройки", color = LorroliaColors.PrimaryBright)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$-1850343214`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1850343214, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  Text(text = "OK", color = LorroliaColors.PrimaryBright)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$2135659175`: Function2<Composer, Int, Unit> = composableLambdaInstance(2135659175, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  // The AutoMirrored ArrowBack variant flips horizontally in right-to-left
                  // layouts, so the arrow keeps pointing toward the start edge.
                  Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = LorroliaColors.TextPrimary)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      internal val `lambda$1522627681`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1522627681, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  // Unlike the other labels here, this one sets fontSize to 12.sp, so it is the
                  // only one with a fixed size.
                  Text(text = "Видео", color = LorroliaColors.PrimaryBright, fontSize = 12.sp)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$-1688199522`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1688199522, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  // Uses TextPrimary, unlike the similar MoreVert icon below, which is tinted
                  // fixed white.
                  Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "Меню комнаты", tint = LorroliaColors.TextPrimary)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      internal val `lambda$-1849174576`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1849174576, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  Icon(imageVector = Icons.Filled.Close, contentDescription = "Все участники", tint = LorroliaColors.TextSecondary)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      internal val `lambda$-866350085`: Function2<Composer, Int, Unit> = composableLambdaInstance(-866350085, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  // The tint is fixed white, as on the Close and CallEnd icons, so it does not
                  // follow LorroliaColors.
                  Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "Действия", tint = Color.White)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      internal val `lambda$-756904488`: Function2<Composer, Int, Unit> = composableLambdaInstance(-756904488, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  Icon(imageVector = Icons.Filled.CallEnd, contentDescription = "Выйти", tint = Color.White)
            } else {
                  // Same skip path as every other block: when shouldExecute returns false, the
                  // previously emitted icon stays in place.
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>
}

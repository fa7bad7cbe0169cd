/*
 * Holds the fixed pieces of the voice room dialogs and buttons: titles, field labels and button
 * texts, each created once as a shared composable lambda. Function2 blocks gate on mask 3 against
 * 2. Function3 blocks, which also take a RowScope, gate on mask 17 against 16. Some labels set a
 * LorroliaColors value, while others leave colour to their container, so two blocks with the same
 * text can look different.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import ru.lorrolia.app.core.design.LorroliaColors

/** Lambda-синглтоны VoiceRoomParts — @Composable-блоки диалогов и кнопок. */
internal object `ComposableSingletons$VoiceRoomPartsKt` {
      /**
       * With $changed = 2 the masked value equals 2, so shouldExecute gets false and may skip. Any
       * other value in the low two bits, such as 0, 1 or 3, makes the argument true.
       */
      internal val `lambda$-304875980`: Function2<Composer, Int, Unit> = composableLambdaInstance(-304875980, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  Text(text = "Заблокированные в комнате")
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      internal val `lambda$691175140`: Function2<Composer, Int, Unit> = composableLambdaInstance(691175140, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  // Sets TextPrimary explicitly, whereas the title above takes the container's
                  // colour.
                  Text(text = "Настройки комнаты", color = LorroliaColors.TextPrimary)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      /**
       * For $changed = 16 the check 16 and 17 gives 16, so the first argument is false. Setting
       * bit 0, as in 17, makes it true.
       */
      internal val `lambda$-1466083873`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1466083873, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  Text(text = "Отмена", color = LorroliaColors.TextSecondary)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$1647869941`: Function2<Composer, Int, Unit> = composableLambdaInstance(1647869941, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  // This plain label sets neither colour nor size, so both come from where it is
                  // placed.
                  Text(text = "Название")
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      internal val `lambda$1835334973`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1835334973, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  // No colour is passed, so this label takes the content colour provided by its
                  // container, unlike the labels that set an LorroliaColors value.
                  Text(text = "Начать")
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      /**
       * This "Отмена" block passes no colour, while the next one passes TextSecondary. The choice
       * of field therefore decides how the same word is coloured.
       */
      internal val `lambda$1904982847`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1904982847, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  Text(text = "Отмена")
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$1865431010`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1865431010, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  Text(text = "Отмена", color = LorroliaColors.TextSecondary)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$-2029830885`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2029830885, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  // No colour is set, so the label follows its container, unlike the coloured
                  // close label on the topic screen.
                  Text(text = "Закрыть")
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$-1475902780`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1475902780, false) { composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 3) != 2, `$changed` and 1)) {
                  // Dialog title without an explicit colour or size. Both are inherited from the
                  // surrounding content.
                  Text(text = "Качество демонстрации")
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function2<Composer, Int, Unit>

      internal val `lambda$-268322774`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-268322774, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  // fontSize 13.sp shrinks this label below the default text size of its
                  // container.
                  Text(text = "Разблокировать", fontSize = 13.sp)
            } else {
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>

      internal val `lambda$345162532`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(345162532, false) { rowScope: RowScope, composer: Composer, `$changed`: Int ->
            if (composer.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                  // The colour literal is ARGB with alpha 0xFF, so it is fully opaque. It comes
                  // from neither LorroliaColors nor the theme, so theme changes leave it as is.
                  Text(text = "Да", color = Color(0xFFFF6B6B))
            } else {
                  // Reached only when shouldExecute returns false, so the red label emitted
                  // earlier stays as it was.
                  composer.skipToGroupEnd()
            }
      } as Function3<RowScope, Composer, Int, Unit>
}

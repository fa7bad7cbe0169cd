/*
 * Draws one lazy-grid cell for items[index]: a 120dp preview box, the background's name on one
 * line, and a one-line status. The cell is highlighted when the background's id equals selected.
 * ChatBackgrounds.mayUse(b, user) decides whether the cell is marked Premium. Tapping calls onPick
 * with the background whether or not it may be used, so any access check is left to the caller.
 */
package ru.lorrolia.app.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.chat.ChatBackground
import ru.lorrolia.app.feature.chat.ChatBackgrounds
import ru.lorrolia.app.feature.chat.ChatBackgroundPicture

// Ячейка сетки фонов: превью + имя + статус (Premium / Выбран).
// index в onPick не нужен — передаём сам фон.
class ChatBackgroundPageItem(
  private val items: List<ChatBackground>,
  private val selected: String?,
  private val user: JSONObject?,
  private val onPick: (ChatBackground) -> Unit,
) {
  /**
   * Extension on LazyGridItemScope, so it is invoked inside a grid item; an index outside items
   * throws on lookup.
   */
  @Composable
  operator fun LazyGridItemScope.invoke(index: Int) {
    val b = items[index]
    val isSel = b.id == selected
    val mayUse = ChatBackgrounds.mayUse(b, user)
    // The outer 4dp padding is a gap outside the rounded fill; the inner 5dp insets the content
    // within it.
    Column(
      Modifier.padding(4.dp).clip(RoundedCornerShape(14.dp))
        .background(if (isSel) LorroliaColors.PrimaryBright.copy(alpha = 0.3f) else LorroliaColors.Glass)
        .clickable { onPick(b) }
        .padding(5.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Box(
        Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(10.dp))
          .background(LorroliaColors.Background),
        contentAlignment = Alignment.Center,
      ) {
        ChatBackgroundPicture(b, Modifier.matchParentSize())
        // With no picture, a caption is drawn over the preview box.
        if (b.picture == null) {
          Text("Как в приложении", color = LorroliaColors.TextSecondary, fontSize = 10.sp)
        }
      }
      Text(b.name, Modifier.padding(top = 4.dp), color = LorroliaColors.TextPrimary, fontSize = 12.sp, maxLines = 1)
      // Premium takes priority, so a selected background that may not be used still shows Premium
      // rather than Выбран.
      Text(
        when {
          !mayUse -> "Premium"
          isSel -> "Выбран"
          else -> " "
        },
        color = if (!mayUse) LorroliaColors.PrimaryBright else LorroliaColors.TextSecondary,
        fontSize = 10.sp,
        maxLines = 1,
      )
    }
  }
}

/*
 * Adapts a span function taking a background into one taking an index, passing the grid's span
 * scope through and looking up items[index].
 */
package ru.lorrolia.app.feature.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import ru.lorrolia.app.feature.chat.ChatBackground

class ChatBackgroundPageSpan(
  private val span: (LazyGridItemSpanScope, ChatBackground) -> GridItemSpan,
  private val items: List<ChatBackground>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
    span(scope, items[index])
}

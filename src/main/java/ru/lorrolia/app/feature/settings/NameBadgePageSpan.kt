/*
 * Adapts a span function taking a badge into one taking an index, passing the grid's span scope
 * through and looking up items[index].
 */
package ru.lorrolia.app.feature.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import ru.lorrolia.app.feature.people.NameBadgeInfo

class NameBadgePageSpan(
  private val span: (LazyGridItemSpanScope, NameBadgeInfo) -> GridItemSpan,
  private val items: List<NameBadgeInfo>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
    span(scope, items[index])
}

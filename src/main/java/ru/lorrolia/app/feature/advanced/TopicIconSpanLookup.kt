/*
 * Adapts a per-item span function into an index lookup, passing the grid's span scope through with
 * the item at that index.
 */
package ru.lorrolia.app.feature.advanced

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TopicIconSpanLookup(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(spanScope, items[index])
}

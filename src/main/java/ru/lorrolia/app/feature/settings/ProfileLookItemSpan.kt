/*
 * Adapts a per-item span function to an index-based span callback. It passes the span scope and
 * the list element at that index to span, and an index outside the list throws.
 */
package ru.lorrolia.app.feature.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ProfileLookItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan
{
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        return span.invoke(
            scope,
            items[index],
        )
    }
}

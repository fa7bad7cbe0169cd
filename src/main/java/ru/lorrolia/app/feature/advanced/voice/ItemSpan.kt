/*
 * Converts a per-participant span function into the index-based form a lazy grid span callback
 * takes, passing the scope through unchanged.
 */
package ru.lorrolia.app.feature.advanced.voice

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

@Suppress("EmptyFunctionBlock")
class ItemSpan(
    private val span: (LazyGridItemSpanScope, AdvancedVoiceUiParticipant) -> GridItemSpan,
    private val items: List<AdvancedVoiceUiParticipant>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}

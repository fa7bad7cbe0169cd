/*
 * Draws one unified-search row for each lazy-list index: it takes the hit at that index, builds a
 * click action from the profile and dialog callbacks, and passes both to GlobalSearchRow with the
 * shared image loader.
 */
package ru.lorrolia.app.feature.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import coil3.ImageLoader

/**
 * Item content for unified search rows.
 */
internal class GlobalSearchHitContent(
    private val items: List<GlobalSearchHit>,
    private val imageLoader: ImageLoader,
    private val onOpenProfile: (String) -> Unit,
    private val onOpenDialog: (DialogListItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            val hit = items[index]
            // Remembered so the click handler keeps the same identity across recompositions until
            // the hit or a callback changes.
            val onOpen = remember(hit, onOpenProfile, onOpenDialog) {
                OpenSearchHitAction(hit, onOpenProfile, onOpenDialog)
            }
            GlobalSearchRow(
                hit = hit,
                imageLoader = imageLoader,
                onClick = onOpen,
            )
    }
}

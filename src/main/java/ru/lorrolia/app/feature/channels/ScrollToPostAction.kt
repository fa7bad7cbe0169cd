/*
 * Scrolls the list to a post by id when that post is already loaded; otherwise it only shows a
 * hint to scroll up.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class ScrollToPostAction(
    private val posts: SnapshotStateList<JSONObject>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val context: Context,
) : (String) -> Unit {

    override fun invoke(sourceId: String) {
        // indexOfFirst returns -1 when no loaded post has this id, which selects the hint branch.
        val index = posts.indexOfFirst { it.optString("id") == sourceId }
        if (index >= 0) {
            scope.launch {
                listState.animateScrollToItem(index)
            }
        } else {
            context.toast("Пост выше в ленте: пролистайте канал вверх")
        }
    }
}

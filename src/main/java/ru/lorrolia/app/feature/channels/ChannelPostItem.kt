/*
 * Renders one post of a lazy list. It looks up the post JSON by index, builds its callbacks with
 * remember, and passes them with the image loader and REST client to ChannelPostCard.
 */
package ru.lorrolia.app.feature.channels

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import coil3.ImageLoader
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest

internal class ChannelPostItem(
    private val items: List<JSONObject>,
    private val imageLoader: ImageLoader,
    private val scope: CoroutineScope,
    private val rest: LorroliaRest,
    private val context: Context,
    private val listState: LazyListState,
    private val posts: SnapshotStateList<JSONObject>,
    private val commentsFor: MutableState<JSONObject?>,
    private val actionsFor: MutableState<JSONObject?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val p = items[index]
        // Each handler is rebuilt only when its remember keys change, so recompositions reuse it.
        // posts, commentsFor, actionsFor and imageLoader are not keys, so a new instance of any of
        // them keeps the old capture.
        val onLike = remember(scope, rest, context, p) { channelScreenOnReact(p, scope, rest, posts, context) }
        val onShare = remember(scope, rest, context, p) { channelScreenOnVote(p, scope, rest, posts, context) }
        val onOpenAuthor = remember(scope, p, rest, context) { GiveawayActionHandler(scope, p, rest, posts, context) }
        val onShowComments = remember(p) { ShowCommentsAction(p, commentsFor) }
        val onShowActions = remember(p) { ShowActionsAction(p, actionsFor) }
        val onDelete = remember(scope, listState, context) { ScrollToPostAction(posts, scope, listState, context) }
        ChannelPostCard(p, imageLoader, onLike, onShare, onOpenAuthor, onShowComments, onShowActions, rest, onDelete)
    }
}

/*
 * Renders one dialog-list row for a lazy list from its index: it looks up the item, reads pinned,
 * muted and marks status from the shared Compose states, and draws a DialogRow followed by an
 * indented divider. Reading those states inside the composition means the row recomposes when
 * pins, mutes or marks change. Tapping runs OpenDialogAction, which also gets marksState;
 * long-pressing runs ShowActionsAction, which gets actionsItemState.
 */
package ru.lorrolia.app.feature.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil3.ImageLoader

import kotlinx.coroutines.CoroutineScope

import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest

internal class DialogListItemContent(
    private val items: List<DialogListItem>,
    private val imageLoader: ImageLoader,
    private val rest: LorroliaRest,
    private val actionScope: CoroutineScope,
    private val onOpenDialog: (DialogListItem) -> Unit,
    private val chatPinsState: MutableState<List<ChatPin>>,
    private val mutesState: MutableState<Set<String>>,
    private val marksState: MutableState<Map<String, ChatMarks>>,
    private val actionsItemState: MutableState<DialogListItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
            val item = items[index]
            Column(
                modifier = with(scope) { Modifier.animateItem() },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A negative index from indexOfPin means the item is not pinned.
                val pinned = chatPinsState.value.indexOfPin(item) >= 0
                val muted = muteKey(item) in mutesState.value
                // Uses the same muteKey as the mute lookup, and is null when the item has no marks
                // entry.
                val marks = marksState.value[muteKey(item)]
                val onOpen =
                    remember(item, rest, actionScope, onOpenDialog) {
                        OpenDialogAction(item, rest, actionScope, onOpenDialog, marksState)
                    }
                val onLongPress =
                    remember(item) {
                        ShowActionsAction(item, actionsItemState)
                    }
                DialogRow(
                    item = item,
                    pinned = pinned,
                    muted = muted,
                    marks = marks,
                    imageLoader = imageLoader,
                    onOpen = onOpen,
                    onLongPress = onLongPress,
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 84.dp),
                    thickness = 0.5.dp,
                    color = LorroliaColors.Border.copy(alpha = 0.18f),
                )
            }
    }
}

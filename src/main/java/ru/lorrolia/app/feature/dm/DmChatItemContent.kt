package ru.lorrolia.app.feature.dm

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import coil3.ImageLoader

import kotlin.NoWhenBranchMatchedException

import ru.lorrolia.app.feature.dm.components.DmDateSeparator
import ru.lorrolia.app.feature.dm.components.DmMessageBubble

private class DmChatItemContent(
    private val items: List<DmChatListItem>,
    private val listItems: List<DmChatListItem>,
    private val imageLoader: ImageLoader,
    private val state: DmChatUiState,
    private val onEnsureE2eeMedia: (DmMessageUiModel) -> Unit,
    private val onRetryE2eeMedia: (DmMessageUiModel) -> Unit,
    private val onOpenImage: (DmMessageUiModel) -> Unit,
    private val onVoiceBubblePlayPause: (DmMessageUiModel, String) -> Unit,
    private val onVoiceBubbleSeek: (DmMessageUiModel, Long) -> Unit,
    private val onToggleReaction: (DmMessageUiModel, String) -> Unit,
    private val onRetryFailedMessage: (String) -> Unit,
    private val actionsMessage: MutableState<DmMessageUiModel?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Renders one row: a date separator or a message bubble; any other item type throws.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller did not report whether scope changed, the composer is asked: 4 means
        // changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        // Same check for index, with 32 meaning changed and 16 unchanged.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body runs unless the masked flags equal 146; otherwise the composer skips to the
        // group end.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            // The row comes from items; index must be in range.
            val item = items[index]
            composer.startReplaceGroup(-302477854)
            sourceInformation(composer, "CN(index,item):DmChatScreen.kt#29equ6")
            if (item is DmChatListItem.DateSeparator) {
                composer.startReplaceGroup(-841041255)
                sourceInformation(composer, "530@25634L27")
                DmDateSeparator(
                    dateLabel = item.label,
                    modifier = null,
                    composer = composer,
                    changed = 0,
                    mask = 0x2,
                )
                composer.endReplaceGroup()
            } else if (item is DmChatListItem.Message) {
                composer.startReplaceGroup(-302300287)
                sourceInformation(composer, "548@27142L50,555@27752L33,557@27953L201,550@27343L341,536@26159L2093")
                // At index 0, or after a non-message row, previous is null, so that row is never
                // compact.
                val previous = listItems.getOrNull(index - 1) as? DmChatListItem.Message
                // A message following one from the same sender in the same direction is drawn compact
                val compact = previous != null &&
                    previous.message.direction == item.message.direction &&
                    previous.message.senderId == item.message.senderId

                // Each remembered handler fills one slot read in sequence, so these four blocks
                // must keep their order.
                sourceInformationMarkerStart(composer, -840992976, "CC(remember):DmChatScreen.kt#9igjgp")
                // The handler is rebuilt when onToggleReaction or the item instance changes;
                // otherwise it is reused, so the bubble gets the same lambda.
                val reactionInvalid = composer.changed(onToggleReaction) or composer.changedInstance(item)
                val rememberedReaction = composer.rememberedValue()
                @Suppress("UNCHECKED_CAST")
                val reactionSelected = if (reactionInvalid || rememberedReaction === Composer.Empty) {
                    DmChatReactionSelected(onToggleReaction, item).also { composer.updateRememberedValue(it) }
                } else {
                    rememberedReaction as (String) -> Unit
                }
                sourceInformationMarkerEnd(composer)

                sourceInformationMarkerStart(composer, -840973473, "CC(remember):DmChatScreen.kt#9igjgp")
                // This handler depends only on item; a new actionsMessage state object would not
                // rebuild it.
                val openActionsInvalid = composer.changedInstance(item)
                val rememberedOpenActions = composer.rememberedValue()
                @Suppress("UNCHECKED_CAST")
                val openActions = if (openActionsInvalid || rememberedOpenActions === Composer.Empty) {
                    DmChatOpenActions(item, actionsMessage).also { composer.updateRememberedValue(it) }
                } else {
                    rememberedOpenActions as () -> Unit
                }
                sourceInformationMarkerEnd(composer)

                sourceInformationMarkerStart(composer, -840966873, "CC(remember):DmChatScreen.kt#9igjgp")
                val reactHeartInvalid = composer.changed(onToggleReaction) or composer.changedInstance(item)
                val rememberedReactHeart = composer.rememberedValue()
                @Suppress("UNCHECKED_CAST")
                val reactHeart = if (reactHeartInvalid || rememberedReactHeart === Composer.Empty) {
                    DmChatReactHeart(onToggleReaction, item).also { composer.updateRememberedValue(it) }
                } else {
                    rememberedReactHeart as () -> Unit
                }
                sourceInformationMarkerEnd(composer)

                sourceInformationMarkerStart(composer, -840986253, "CC(remember):DmChatScreen.kt#9igjgp")
                val retryInvalid = composer.changedInstance(item) or composer.changed(onRetryFailedMessage)
                val rememberedRetry = composer.rememberedValue()
                @Suppress("UNCHECKED_CAST")
                val retryFailed = if (retryInvalid || rememberedRetry === Composer.Empty) {
                    DmChatRetryFailed(item, onRetryFailedMessage).also { composer.updateRememberedValue(it) }
                } else {
                    rememberedRetry as () -> Unit
                }
                sourceInformationMarkerEnd(composer)

                // Long press stores the message in actionsMessage, double tap toggles a heart, and
                // single tap retries only failed messages.
                DmMessageBubble(
                    message = item.message,
                    imageLoader = imageLoader,
                    compactTop = compact,
                    e2eeMediaStates = state.e2eeMediaStates,
                    selfAccountId = state.accountId,
                    onEnsureE2eeMedia = onEnsureE2eeMedia,
                    onRetryE2eeMedia = onRetryE2eeMedia,
                    onOpenImage = onOpenImage,
                    voicePlayback = state.voicePlayback,
                    onVoiceBubblePlayPause = onVoiceBubblePlayPause,
                    onVoiceBubbleSeek = onVoiceBubbleSeek,
                    onToggleReaction = reactionSelected,
                    modifier = Modifier.combinedClickable(
                        onLongClick = openActions,
                        onDoubleClick = reactHeart,
                        onClick = retryFailed,
                    ),
                    composer = composer,
                    changed = 0,
                    changed1 = 0,
                    mask = 0,
                )
                composer.endReplaceGroup()
            } else {
                // An item that is neither a separator nor a message throws
                // NoWhenBranchMatchedException.
                composer.startReplaceGroup(-841041343)
                composer.endReplaceGroup()
                throw NoWhenBranchMatchedException()
            }
            // Closes the group opened before the item-type check.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

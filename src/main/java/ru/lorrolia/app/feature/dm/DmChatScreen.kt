/*
 * Renders the direct-message chat screen and builds the flat row list it shows. DmChatScreen reads
 * a DmChatUiState and reports every user action through callbacks. It keeps only local UI
 * selections in remembered MutableState: the actions sheet, the forward picker, the delete
 * confirmation and the safety-code dialog. The small top-level helpers set and clear those
 * selections. One-shot tokens and messages in the state (initial scroll, follow-bottom, scroll
 * anchor, snackbars, share intent) run in LaunchedEffects that call the matching consume callback
 * afterwards. buildDmChatListItems turns messages into date separators, at most one unread
 * separator and message rows, and DmChatScreenContent lays out header, banners, list and composer
 * around them.
 */
package ru.lorrolia.app.feature.dm

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.ImageLoader
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState
import ru.lorrolia.app.data.voice.VoicePlaybackUiState
import ru.lorrolia.app.feature.auth.components.AuthScreenBackground
import ru.lorrolia.app.feature.chat.ChatBackgroundLayer
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar
import ru.lorrolia.app.feature.dm.components.DmComposerBar
import ru.lorrolia.app.feature.dm.components.DmImageViewer
import ru.lorrolia.app.feature.e2ee.KeyChangedBar
import ru.lorrolia.app.feature.e2ee.SafetyCodeDialog
import ru.lorrolia.app.feature.messages.ForwardEnvelope
import ru.lorrolia.app.feature.messages.ForwardPickerDialog
import ru.lorrolia.app.feature.messages.ForwardTarget
import ru.lorrolia.app.feature.messages.MessageAction
import ru.lorrolia.app.feature.messages.MessageActionsSheet
import ru.lorrolia.app.feature.messages.PinnedMessageBar
import ru.lorrolia.app.feature.messages.StickerGifSheet

/**
 * Stacks the chat body, the image viewer and the snackbar host in one Box, so each later child
 * draws over the earlier ones. The actions sheet, delete dialog and forward picker are driven by
 * the remembered selections below. Passing a null rest removes forwarding, the safety-code button
 * and the key-change bar. Passing a null onStartCall removes the call button.
 */
@Composable
fun DmChatScreen(
    state: DmChatUiState,
    imageLoader: ImageLoader,
    onBack: () -> Unit,
    onOpenPeerProfile: () -> Unit = {},
    onStartCall: (() -> Unit)? = null,
    onSetReply: (DmMessageUiModel) -> Unit = {},
    onStartEdit: (DmMessageUiModel) -> Unit = {},
    onDeleteMessage: (DmMessageUiModel) -> Unit = {},
    onToggleReaction: (DmMessageUiModel, String) -> Unit = { _, _ -> },
    onTogglePin: (DmMessageUiModel) -> Unit = {},
    onUnpinCurrent: () -> Unit = {},
    onForward: (DmMessageUiModel, ForwardTarget) -> Unit = { _, _ -> },
    rest: LorroliaRest? = null,
    onRetryInitial: () -> Unit,
    onRetryOlder: () -> Unit,
    onLoadOlder: (firstVisibleMessageId: String?, anchorOffset: Int) -> Unit,
    onConsumeInitialScroll: () -> Unit,
    onConsumeScrollAnchor: () -> Unit,
    onEnsureE2eeMedia: (messageId: String) -> Unit = {},
    onRetryE2eeMedia: (messageId: String) -> Unit = {},
    onOpenImage: (DmImageViewerState) -> Unit = {},
    onCloseImageViewer: () -> Unit = {},
    onSaveViewerImage: () -> Unit = {},
    onShareViewerImage: () -> Unit = {},
    onShowViewerInfo: () -> Unit = {},
    onDismissViewerInfo: () -> Unit = {},
    onConsumeImageActionMessage: () -> Unit = {},
    onConsumeShareIntent: () -> Intent? = { null },
    viewerActionsEnabled: Boolean = false,
    onOpenHistoryTransfer: (() -> Unit)? = null,
    onComposerTextChange: (String) -> Unit = {},
    onSendToken: (String) -> Unit = {},
    onSendMessage: () -> Unit = {},
    onClearReply: () -> Unit = {},
    onToggleAttachmentMenu: () -> Unit = {},
    onDismissAttachmentMenu: () -> Unit = {},
    onAttachmentMenuKindSelected: (DmAttachmentKind) -> Unit = {},
    onAttachmentUrisPicked: (DmAttachmentKind, List<Uri>) -> Unit = { _, _ -> },
    onRemoveAttachment: (id: String) -> Unit = {},
    onRetryFailedMessage: (localTempId: String) -> Unit = {},
    onScreenActive: (Boolean) -> Unit = {},
    onConsumeSendSnack: () -> Unit = {},
    onConsumeFollowBottom: () -> Unit = {},
    onVoicePermissionResult: (Boolean) -> Unit = {},
    onVoiceRecordStart: () -> Unit = {},
    onVoiceRecordLock: () -> Unit = {},
    onVoiceCancelHint: (Boolean) -> Unit = {},
    onVoiceRecordRelease: () -> Unit = {},
    onVoiceRecordCancel: () -> Unit = {},
    onVoiceLockedStop: () -> Unit = {},
    onVoicePreviewPlayPause: () -> Unit = {},
    onVoicePreviewDelete: () -> Unit = {},
    onVoicePreviewSend: () -> Unit = {},
    onVoicePreviewSeek: (Float) -> Unit = {},
    onVoiceBubblePlayPause: (String, Long?) -> Unit = { _, _ -> },
    onVoiceBubbleSeek: (messageId: String, fraction: Float) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // The screen's selections: the message whose actions are open, the one being forwarded and
    // the one waiting for delete confirmation. The helpers below read and set them.
    val pendingMessage = remember { mutableStateOf<DmMessageUiModel?>(null) }
    val forwardMessage = remember { mutableStateOf<DmMessageUiModel?>(null) }
    val deleteMessage = remember { mutableStateOf<DmMessageUiModel?>(null) }
    // Handed to DmChatScreenContent, which sets it from the header shield or the key-change bar
    // and clears it when the safety-code dialog is dismissed.
    val showSafetyCode = remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One host serves both the image-action and the send snackbars, so their messages queue on the
    // same host.
    val snackbarHostState = remember { SnackbarHostState() }
    // Shared by the LazyColumn and every scroll effect here. Its indexes are lazy-column rows,
    // which include any leading older-page rows counted by leadingRowCount.
    val listState = rememberLazyListState()
    // Used only by the pinned-bar tap, which has to start an animated scroll from a click handler
    // rather than from an effect.
    val scope = rememberCoroutineScope()
    // The effects and the row renderer all read this list, so indexes computed from it match the
    // items the LazyColumn receives in the same composition.
    val listItems = state.listItems

    // The sheet is shown whenever a message is selected. Dismissing clears the selection, and the
    // list of actions is rebuilt from the selected message on each composition.
    readPendingMessage(pendingMessage)?.let { message ->
        val outgoing = message.direction is DmMessageDirection.Outgoing
        // Null for any non-text content, which hides both Copy and Edit.
        val text = (message.content as? DmMessageContent.Text)?.text
        MessageActionsSheet(
            onDismiss = { clearPendingMessage(pendingMessage) },
            actions =
                buildList {
                    // Reply is offered for every message, including pending local ones.
                    add(
                        MessageAction("Ответить", onClick = {
                            invokeModelAction(onSetReply, message)
                        }),
                    )
                    // Copy needs text content. The copied string goes through copyPlainPreview
                    // rather than being the raw text.
                    if (text != null) {
                        add(
                            MessageAction("Копировать", onClick = {
                                copyPlainPreview(clipboardManager, text)
                            }),
                        )
                    }
                    // Edit needs all four conditions: an outgoing message, text content, text that
                    // ForwardEnvelope.parse does not recognise, and no localTempId. Incoming
                    // messages, forwarded envelopes and still-pending local entries therefore
                    // cannot be edited.
                    if (
                        outgoing &&
                        text != null &&
                        ForwardEnvelope.parse(text) == null &&
                        message.localTempId == null
                    ) {
                        add(
                            MessageAction("Изменить", onClick = {
                                invokeModelAction(onStartEdit, message)
                            }),
                        )
                    }
                    // Forward is offered only with rest, matching the picker below, which is shown
                    // only when rest is non-null.
                    if (rest != null) {
                        add(
                            MessageAction("Переслать", onClick = {
                                pickForward(message, forwardMessage)
                            }),
                        )
                    }
                    // Pin needs a message without a localTempId. The title flips to unpin when
                    // this message's id equals pinnedMessageId. onTogglePin receives the message
                    // either way.
                    if (message.localTempId == null) {
                        val pinTitle = if (state.pinnedMessageId == message.id) "Открепить" else "Закрепить"
                        add(
                            MessageAction(pinTitle, onClick = {
                                invokeModelAction(onTogglePin, message)
                            }),
                        )
                    }
                    // Delete is always offered. It does not call onDeleteMessage directly; it
                    // selects the message for the confirmation dialog through pickDelete.
                    add(
                        MessageAction("Удалить", danger = true, onClick = {
                            pickDelete(message, deleteMessage)
                        }),
                    )
                },
            emojiReactions = message.localTempId == null,
            onReactionSelected = { emoji -> onToggleReaction(message, emoji) },
            rest = rest,
        )
    }

    // Confirming runs onDeleteMessage and then clears the selection. Dismissing the dialog or
    // pressing cancel only clears it.
    readDeleteMessage(deleteMessage)?.let { message ->
        AlertDialog(
            onDismissRequest = { dismissDelete(deleteMessage) },
            text = {
                Text("Сообщение исчезнет на этом устройстве и у собеседника.")
            },
            confirmButton = {
                TextButton(onClick = {
                    runAndClearDelete(onDeleteMessage, message, deleteMessage)
                }) {
                    Text("Удалить", color = LorroliaColors.Error)
                }
            },
            dismissButton = {
                TextButton(onClick = { dismissDeleteButton(deleteMessage) }) {
                    Text("Отмена", color = LorroliaColors.TextSecondary)
                }
            },
            containerColor = LorroliaColors.SurfaceElevated,
        )
    }

    // The dialog is shown when a forward selection exists. Picking a target calls onForward and
    // then clears the selection; dismissing only clears it.
    if (rest != null) {
        readForwardMessage(forwardMessage)?.let { message ->
            ForwardPickerDialog(
                rest = rest,
                onDismiss = { clearForward(forwardMessage) },
                onPick = { target ->
                    forwardTo(onForward, message, forwardMessage, target)
                },
            )
        }
    }

    // Reports screen activity on resume and pause, and inactivity when the screen leaves
    // composition. Keyed on lifecycleOwner, so the observer is re-registered when the owner
    // changes. A lifecycle that is already resumed replays ON_RESUME when the observer is added.
    DisposableEffect(lifecycleOwner) {
        lifecycleEffect(lifecycleOwner, onScreenActive)
    }

    // Keyed on the message text, so each new non-null message starts a fresh run. Repeating the
    // same text only restarts the effect after the owner has cleared it through
    // onConsumeImageActionMessage, because an unchanged key does not restart.
    LaunchedEffect(state.imageActionMessage) {
        val message = state.imageActionMessage ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out, so consumption
        // follows the display. If the key changes first, this run is cancelled and its consume
        // call never happens.
        snackbarHostState.showSnackbar(message)
        onConsumeImageActionMessage()
    }

    // Same pattern as the image-action snackbar: show, wait for it to go away, then let the owner
    // clear the message.
    LaunchedEffect(state.sendSnackMessage) {
        val message = state.sendSnackMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        onConsumeSendSnack()
    }

    // The intent is consumed before the activity starts, so a failed launch is not retried with
    // the same intent. runCatching absorbs launch failures such as a missing matching activity.
    LaunchedEffect(state.pendingShareIntent) {
        val intent = state.pendingShareIntent ?: return@LaunchedEffect
        onConsumeShareIntent()
        runCatching { context.startActivity(intent) }
    }

    // Null when no viewer is open. The when below maps each source kind to whether save and share
    // may be offered.
    val viewerSource = state.imageViewer?.source
    // Plaintext images and already decrypted E2EE media always allow viewer actions.
    val viewerActionsAvailable =
        when (viewerSource) {
            is DmImageViewerSource.Plaintext -> true
            is DmImageViewerSource.E2ee -> {
                // Encrypted media enables actions only once its state is ReadyBytes or ReadyFile.
                // A missing entry or any other state leaves them off unless viewerActionsEnabled
                // is set.
                val mediaState = state.e2eeMediaStates[viewerSource.mediaId]
                mediaState is E2eeMediaLoadState.ReadyBytes || mediaState is E2eeMediaLoadState.ReadyFile
            }
            // With no viewer open, only viewerActionsEnabled can make the value true.
            null -> false
        } || viewerActionsEnabled

    // Scrolls once per token to the last message row, skipping any trailing non-message rows.
    // Example: items [DateSeparator, Message, Message] give target 2.
    LaunchedEffect(state.initialScrollToken) {
        state.initialScrollToken ?: return@LaunchedEffect
        val target = listItems.indexOfLast { it is DmChatListItem.Message }
        if (target >= 0) {
            listState.scrollToItem(target)
        }
        // Consumed even when there is no message to scroll to, so the same token is not handled
        // again.
        onConsumeInitialScroll()
    }

    // Runs once per follow-bottom token and consumes it whether or not a scroll happened.
    LaunchedEffect(state.followBottomToken) {
        state.followBottomToken ?: return@LaunchedEffect
        val target = listItems.indexOfLast { it is DmChatListItem.Message }
        if (target >= 0) {
            val info = listState.layoutInfo
            // lastVisible is -1 when nothing is laid out, which fails the threshold for any
            // non-negative target.
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Only follow new messages when the user is already near the bottom.
            if (lastVisible >= target + leadingRowCount(state) - 2) {
                // Example: with no leading rows and target 40, the list follows only when row 38
                // or later is visible, then animates to row 40. With a loading row shown, the
                // threshold becomes 39 and the scroll goes to row 41.
                listState.animateScrollToItem(target + leadingRowCount(state))
            }
        }
        onConsumeFollowBottom()
    }

    // Keyed on both token and id, so a new anchor id restarts the effect even if the token is
    // equal. The anchor message is looked up by id in the current list and scrolled to the stored
    // offset, keeping it in place after older items are added.
    LaunchedEffect(state.scrollAnchorToken, state.scrollAnchorMessageId) {
        state.scrollAnchorToken ?: return@LaunchedEffect
        // Without an id the effect returns early, and onConsumeScrollAnchor is not called for that
        // token.
        val messageId = state.scrollAnchorMessageId ?: return@LaunchedEffect
        val index =
            listItems.indexOfFirst {
                it is DmChatListItem.Message && it.message.id == messageId
            }
        // When the anchor message is no longer in the list, no scroll happens, but the token is
        // still consumed below.
        if (index >= 0) {
            listState.scrollToItem(index, state.scrollAnchorOffset)
        }
        onConsumeScrollAnchor()
    }

    // Restarts whenever paging flags or the item count change, so collection resumes after each
    // older page lands. It does nothing during the initial load or once hasMore is false. Each
    // distinct (index, offset) pair goes to DmChatLoadOlderCollector, which turns the index into
    // the id of the first visible message and decides whether to fetch.
    LaunchedEffect(state.hasMore, state.isLoadingOlder, state.initialLoading, listItems.size) {
        // Paging is suspended until the first page has loaded and stops once the server reports no
        // more history.
        if (state.initialLoading || !state.hasMore) return@LaunchedEffect
        // Emits the first visible row and its pixel offset on every scroll frame.
        // distinctUntilChanged drops repeats of the same pair.
        snapshotFlow {
            listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
        }
            .distinctUntilChanged()
            .collect(DmChatLoadOlderCollector(state, listItems, onLoadOlder))
    }

    // One row renderer for the whole list: long press opens the actions, double tap sends a heart
    // and a tap on a failed message retries it.
    val itemContent =
        DmChatItemContent(
            items = listItems,
            listItems = listItems,
            imageLoader = imageLoader,
            state = state,
            onEnsureE2eeMedia = onEnsureE2eeMedia,
            onRetryE2eeMedia = onRetryE2eeMedia,
            onOpenImage = onOpenImage,
            onVoiceBubblePlayPause = onVoiceBubblePlayPause,
            onVoiceBubbleSeek = onVoiceBubbleSeek,
            onToggleReaction = onToggleReaction,
            onRetryFailedMessage = onRetryFailedMessage,
            actionsMessage = pendingMessage,
        )

    // Fills the screen. The order of children sets drawing order: content, then image viewer, then
    // snackbars.
    Box(
        modifier = modifier.fillMaxSize(),
    ) {
        // The shared background draws behind the whole chat column.
        AuthScreenBackground {
            DmChatScreenContent(
                rest = rest,
                state = state,
                showSafetyCode = showSafetyCode,
                onOpenHistoryTransfer = onOpenHistoryTransfer,
                onSendSticker = onSendToken,
                imageLoader = imageLoader,
                onTextChange = onComposerTextChange,
                onToggleAttachmentMenu = onToggleAttachmentMenu,
                onDismissAttachmentMenu = onDismissAttachmentMenu,
                onAttachmentMenuKindSelected = onAttachmentMenuKindSelected,
                onAttachmentUrisPicked = onAttachmentUrisPicked,
                onRemoveSelectedAttachment = onRemoveAttachment,
                onSend = onSendMessage,
                onCancelReply = onClearReply,
                onVoicePermissionResult = onVoicePermissionResult,
                onVoiceRecordStart = onVoiceRecordStart,
                onVoiceRecordLock = onVoiceRecordLock,
                onVoiceCancelHint = onVoiceCancelHint,
                onVoiceRecordRelease = onVoiceRecordRelease,
                onVoiceRecordCancel = onVoiceRecordCancel,
                onVoiceLockedStop = onVoiceLockedStop,
                onVoicePreviewPlayPause = onVoicePreviewPlayPause,
                onVoicePreviewDelete = onVoicePreviewDelete,
                onVoicePreviewSend = onVoicePreviewSend,
                onVoicePreviewSeek = onVoicePreviewSeek,
                onBack = onBack,
                onOpenPeerProfile = onOpenPeerProfile,
                onCall = onStartCall,
                // Tapping the pinned bar scrolls to the pinned message when it is loaded.
                onPinnedClick = {
                    val index =
                        listItems.indexOfFirst {
                            // If the pinned message is not in the loaded list, indexOfFirst gives
                            // -1 and the tap does nothing. Otherwise the row is shifted past the
                            // leading rows. Example: pinned at item 5 with an older-page error row
                            // shown gives an animation to row 6.
                            it is DmChatListItem.Message && it.message.id == state.pinnedMessageId
                        }
                    if (index >= 0) scope.launch { listState.animateScrollToItem(index + leadingRowCount(state)) }
                },
                onDismissPinned = onUnpinCurrent,
                listState = listState,
                onRetryOlder = onRetryOlder,
                itemContent = itemContent,
                onRetry = onRetryInitial,
            )
        }

        // The overlay exists only while a viewer state is set. Plaintext sources pass no media
        // state. Encrypted sources pass the entry for their mediaId, which may be null before
        // loading starts.
        state.imageViewer?.let { viewer ->
            val mediaState =
                when (val source = viewer.source) {
                    is DmImageViewerSource.E2ee -> state.e2eeMediaStates[source.mediaId]
                    is DmImageViewerSource.Plaintext -> null
                }
            // Arguments are positional, so their order must follow DmImageViewer's parameter order
            // exactly.
            DmImageViewer(
                viewer,
                mediaState,
                state.accountId,
                imageLoader,
                viewerActionsAvailable,
                state.imageExportBusy,
                state.imageInfo,
                onCloseImageViewer,
                onRetryE2eeMedia,
                onSaveViewerImage,
                onShareViewerImage,
                onShowViewerInfo,
                onDismissViewerInfo,
            )
        }

        // Added last so snackbars draw above the image viewer. Navigation-bar padding keeps them
        // clear of the system bar.
        SnackbarHost(
            snackbarHostState,
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(16.dp),
        )
    }
}

/**
 * Rows of the chat list. stableKey feeds the lazy column's item keys, so it must be unique within
 * one list and stay the same for a row across updates; this lets scroll position and per-row state
 * follow the row.
 */
sealed interface DmChatListItem {
    val stableKey: String

    /**
     * The key is built from the label, so a separator labelled "Today" gets the key "date:Today".
     */
    data class DateSeparator(val label: String) : DmChatListItem {
        override val stableKey: String = "date:$label"
    }

    /**
     * The key is constant. That is enough because buildDmChatListItems inserts at most one unread
     * separator per list.
     */
    data class UnreadSeparator(val unreadCount: Int) : DmChatListItem {
        override val stableKey: String = "unread"
    }

    /**
     * Delegates to the message's list key, which changes when a pending message gets its
     * localTempId cleared.
     */
    data class Message(val message: DmMessageUiModel) : DmChatListItem {
        override val stableKey: String
            get() = message.stableListKey
    }
}

/**
 * A message with a localTempId is keyed by it, and any other message by its id: localTempId "a1"
 * gives "local-a1", and id "42" gives "msg-42". The prefixes keep the two id spaces apart.
 */
private val DmMessageUiModel.stableListKey: String
    get() {
        val pending = localTempId
        return if (pending != null) "local-$pending" else "msg-$id"
    }

/**
 * Expects messages in display order. A date separator is added whenever a dated message's day
 * differs from the last dated one, so unsorted input can repeat a day.
 */
internal fun buildDmChatListItems(messages: List<DmMessageUiModel>): List<DmChatListItem> {
    // Presized with headroom for separators; the list still grows past this if needed.
    val items = ArrayList<DmChatListItem>(messages.size + 8)
    var previousDate: LocalDate? = null
    var unreadSeparatorInserted = false
    // Counted up front so the separator can show the total. It sits before the first unread
    // incoming message, where the remaining count still equals that total.
    var unreadRemaining = messages.count(::isDmUnreadIncoming)

    messages.forEach { message ->
        val messageDate = message.createdAtMillis?.let {
            Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate()
        }
        if (messageDate != null && messageDate != previousDate) {
            // Falls back to LocalDate.toString, an ISO yyyy-MM-dd string, when the formatter
            // returns null.
            items += DmChatListItem.DateSeparator(
                DmMessageMapper.formatDateSeparatorLabel(message.createdAtMillis) ?: messageDate.toString(),
            )
            previousDate = messageDate
        }
        // Example: [incoming read, outgoing, incoming unread, incoming unread] counts 2, and
        // UnreadSeparator(2) goes just before the third message. It follows that message's date
        // separator if one is added.
        if (!unreadSeparatorInserted && unreadRemaining > 0 && isDmUnreadIncoming(message)) {
            items += DmChatListItem.UnreadSeparator(unreadRemaining)
            unreadSeparatorInserted = true
        }
        // Decremented after the check, so the first unread message still sees the full count when
        // the separator is inserted.
        if (isDmUnreadIncoming(message)) {
            unreadRemaining -= 1
        }
        items += DmChatListItem.Message(message)
    }
    return items
}

/**
 * Outgoing messages never count as unread, whatever their delivery state.
 */
private fun isDmUnreadIncoming(model: DmMessageUiModel): Boolean =
    model.direction == DmMessageDirection.Incoming && model.deliveryState != DmDeliveryState.Read

// Main body of the direct-message chat: header, safety and call actions, history
// banner, pinned message, the message list or empty state, and the composer bar.
@Composable
internal fun DmChatScreenContent(
    rest: LorroliaRest?,
    state: DmChatUiState,
    showSafetyCode: MutableState<Boolean>,
    onOpenHistoryTransfer: (() -> Unit)?,
    onSendSticker: (String) -> Unit,
    imageLoader: ImageLoader,
    onTextChange: (String) -> Unit,
    onToggleAttachmentMenu: () -> Unit,
    onDismissAttachmentMenu: () -> Unit,
    onAttachmentMenuKindSelected: (DmAttachmentKind) -> Unit,
    onAttachmentUrisPicked: (DmAttachmentKind, List<Uri>) -> Unit,
    onRemoveSelectedAttachment: (String) -> Unit,
    onSend: () -> Unit,
    onCancelReply: () -> Unit,
    onVoicePermissionResult: (Boolean) -> Unit,
    onVoiceRecordStart: () -> Unit,
    onVoiceRecordLock: () -> Unit,
    onVoiceCancelHint: (Boolean) -> Unit,
    onVoiceRecordRelease: () -> Unit,
    onVoiceRecordCancel: () -> Unit,
    onVoiceLockedStop: () -> Unit,
    onVoicePreviewPlayPause: () -> Unit,
    onVoicePreviewDelete: () -> Unit,
    onVoicePreviewSend: () -> Unit,
    onVoicePreviewSeek: (Float) -> Unit,
    onBack: () -> Unit,
    onOpenPeerProfile: () -> Unit,
    onCall: (() -> Unit)?,
    onPinnedClick: () -> Unit,
    onDismissPinned: () -> Unit,
    listState: LazyListState,
    onRetryOlder: () -> Unit,
    itemContent: DmChatItemContent,
    onRetry: () -> Unit,
) {
    // Status and navigation bar insets apply to the whole column. The composer adds IME padding on
    // top, so the keyboard pushes it up.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .testTag("dm_chat_screen"),
    ) {
        // A fixed 56dp header. zIndex 1 draws it above list content that scrolls or animates
        // beneath it.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .zIndex(1f)
                    // Swallows taps so they don't fall through to the content under the header.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(horizontal = 4.dp)
                    .testTag("dm_chat_header"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("dm_chat_back")) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "Назад",
                    tint = LorroliaColors.TextPrimary,
                )
            }
            // clip comes before clickable, so the touch ripple stays inside the circle.
            LorroliaDialogAvatar(
                kind = DialogKind.Direct,
                avatarKey = state.peer.avatarKey,
                imageLoader = imageLoader,
                modifier = Modifier.clip(CircleShape).clickable(onClick = onOpenPeerProfile),
                size = 36.dp,
                contentDescription = null,
            )
            // weight(1f) takes the remaining width, which pushes the shield and call buttons to
            // the end of the row.
            Column(
                modifier =
                    Modifier
                        .padding(start = 10.dp, end = 12.dp)
                        .weight(1f)
                        .clickable(onClick = onOpenPeerProfile),
            ) {
                Text(
                    text = state.peer.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = LorroliaColors.TextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shown under the title only while peerTyping is true, so the title line moves up
                // when it is hidden.
                if (state.peerTyping) {
                    Text(
                        text = "печатает…",
                        style = MaterialTheme.typography.labelMedium,
                        color = LorroliaColors.PrimaryBright,
                        modifier = Modifier.testTag("dm_typing_indicator"),
                    )
                }
            }
            // Both the shield button and the key-change bar need rest and are hidden when access
            // is denied.
            if (rest != null && !state.accessDenied) {
                IconButton(
                    onClick = { showSafetyCode.value = true },
                    modifier = Modifier.testTag("dm_safety_code"),
                ) {
                    Icon(
                        Icons.Outlined.Shield,
                        contentDescription = "Код сопоставления",
                        tint = LorroliaColors.PrimaryBright,
                    )
                }
            }
            // Hidden when no call callback is supplied or access is denied.
            if (onCall != null && !state.accessDenied) {
                IconButton(onClick = onCall, modifier = Modifier.testTag("dm_chat_call")) {
                    Icon(Icons.Outlined.Call, contentDescription = "Позвонить", tint = LorroliaColors.PrimaryBright)
                }
            }
        }
        if (rest != null && !state.accessDenied) {
            // "Compare code" on the key-change warning opens the safety-code dialog.
            KeyChangedBar(rest = rest, peerId = state.peer.peerId, onOpenCode = { showSafetyCode.value = true })
        }
        // Opened by the shield button or the key-change bar, and needs rest as the dialog's data
        // source.
        if (showSafetyCode.value && rest != null) {
            // The cast assumes the application context is an LorroliaApplication and throws
            // otherwise. A missing signed-in id is passed on as an empty string.
            val context = LocalContext.current.applicationContext as LorroliaApplication
            SafetyCodeDialog(
                rest = rest,
                meUserId = context.signedInUserId.orEmpty(),
                peerId = state.peer.peerId,
                peerName = state.peer.title,
                onDismiss = { showSafetyCode.value = false },
            )
        }
        // The banner needs both the state flag and a callback for its button, so an owner without
        // a transfer screen never shows it.
        if (state.showHistoryTransferBanner && onOpenHistoryTransfer != null) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("dm_history_transfer_banner"),
            ) {
                // historyTransferBannerPartial picks between the two banner texts.
                Text(
                    text =
                        if (state.historyTransferBannerPartial) {
                            "Часть истории всё ещё недоступна"
                        } else {
                            "Часть старой переписки зашифрована на другом устройстве."
                        },
                    style = MaterialTheme.typography.bodyMedium,
                    color = LorroliaColors.TextSecondary,
                )
                TextButton(
                    onClick = onOpenHistoryTransfer,
                    modifier = Modifier.testTag("dm_history_transfer_open"),
                ) { Text("Завершить перенос") }
            }
        }
        // The pinned bar appears only when a preview exists. Tapping it jumps to the message, and
        // its dismiss action unpins.
        state.pinnedPreview?.let { preview ->
            PinnedMessageBar(
                text = preview,
                onClick = onPinnedClick,
                onDismiss = onDismissPinned,
            )
        }
        // weight(1f) gives the list area all the height left between the header or banners and the
        // composer.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // matchParentSize sizes the background to the Box without affecting the Box's measured
            // size.
            ChatBackgroundLayer(modifier = Modifier.matchParentSize())
            // Checked in order: loading wins over an error, and an error wins over an empty
            // history. The list appears only when state.messages is non-empty.
            when {
                state.initialLoading -> {
                    Box(
                        modifier = Modifier.fillMaxSize().testTag("dm_chat_initial_loading"),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = LorroliaColors.PrimaryBright) }
                }
                state.initialError != null -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp).testTag("dm_chat_initial_error"),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(state.initialError, style = MaterialTheme.typography.bodyLarge, color = LorroliaColors.TextSecondary)
                        TextButton(onClick = onRetry, modifier = Modifier.testTag("dm_chat_retry")) { Text("Повторить") }
                    }
                }
                state.messages.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text(stringResource(R.string.dm_empty_history), style = MaterialTheme.typography.bodyLarge, color = LorroliaColors.TextSecondary)
                    }
                }
                else -> {
                    // With reverseLayout off, items are laid out top to bottom in the order
                    // buildChatList emits them.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().testTag("dm_chat_message_list"),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        reverseLayout = false,
                    ) {
                        // Leading rows come first, then one row per entry of state.listItems,
                        // rendered by itemContent.
                        buildChatList(
                    state = state,
                    chatItems = state.listItems,
                    onRetryOlder = onRetryOlder,
                    itemContent = itemContent,
                )
                    }
                }
            }
        }
        // remember keeps the flag across recompositions but not across configuration changes, so
        // the sheet closes on rotation.
        val stickerSheet = remember { mutableStateOf(false) }
        if (stickerSheet.value) {
            // Picking closes the sheet before sending, so the sheet is gone even if onSendSticker
            // triggers further state changes.
            StickerGifSheet(
                onPick = { sticker ->
                    stickerSheet.value = false
                    onSendSticker(sticker)
                },
                    onDismiss = { stickerSheet.value = false },
            )
        }
        // Send is enabled when trimmed text is non-empty or an attachment is selected. The
        // attachment menu is enabled only in the Idle voice phase.
        DmComposerBar(
            text = state.composerText,
            replyPreview = state.replyPreview,
            attachments = state.selectedAttachments,
            attachmentMenuOpen = state.attachmentMenuOpen,
            sendEnabled = state.composerText.trim().isNotEmpty() || state.selectedAttachments.isNotEmpty(),
            busyHint = state.sendBusyHint,
            imageLoader = imageLoader,
            voicePhase = state.voiceComposer,
            voicePreviewPlaying =
                (state.voicePlayback as? VoicePlaybackUiState.Ready)
                    ?.takeIf {
                        // Playback state is shared with chat bubbles. Only a Ready state whose
                        // mediaId is "preview:local" belongs to the recorded preview, so a playing
                        // bubble does not flip the preview's button.
                        it.mediaId == "preview:local"
                    }?.playing == true,
            voicePreviewProgress =
                (state.voicePlayback as? VoicePlaybackUiState.Ready)
                    ?.takeIf {
                        // The durationMs > 0 check prevents division by zero. Example: 1500 ms of
                        // 6000 gives 0.25. The result is clamped to 0..1, and any other state
                        // yields 0.
                        it.mediaId == "preview:local" &&
                            it.durationMs > 0
                    }?.let { ready ->
                        (
                            ready.positionMs.toFloat() /
                                ready.durationMs
                        ).coerceIn(
                            0f,
                            1f,
                        )
                    } ?: 0f,
            attachmentMenuEnabled = state.voiceComposer is DmVoiceComposerPhase.Idle,
            onTextChange = onTextChange,
            // The sticker picker is not offered while a message is being edited.
            onOpenStickers = if (state.editingMessageId == null) {
                { stickerSheet.value = true }
            } else {
                null
            },
            onToggleAttachmentMenu = onToggleAttachmentMenu,
            onDismissAttachmentMenu = onDismissAttachmentMenu,
            onPickKind = onAttachmentMenuKindSelected,
            onRemoveAttachment = onRemoveSelectedAttachment,
            onUrisPicked = onAttachmentUrisPicked,
            onSend = onSend,
            onClearReply = onCancelReply,
            onVoicePermissionResult = onVoicePermissionResult,
            onVoiceRecordStart = onVoiceRecordStart,
            onVoiceRecordLock = onVoiceRecordLock,
            onVoiceCancelHint = onVoiceCancelHint,
            onVoiceRecordRelease = onVoiceRecordRelease,
            onVoiceRecordCancel = onVoiceRecordCancel,
            onVoiceLockedStop = onVoiceLockedStop,
            onVoicePreviewPlayPause = onVoicePreviewPlayPause,
            onVoicePreviewDelete = onVoicePreviewDelete,
            onVoicePreviewSend = onVoicePreviewSend,
            onVoicePreviewSeek = onVoicePreviewSeek,
            modifier = Modifier.fillMaxWidth().imePadding(),
        )
    }
}

/** Number of rows the lazy column emits before the first entry of the chat's list items. */
internal fun leadingRowCount(state: DmChatUiState): Int =
    (if (state.isLoadingOlder) 1 else 0) + (if (state.olderError != null) 1 else 0)

// Chat list content: loading / error rows for older pages, then date separators and message bubbles.
private fun LazyListScope.buildChatList(
    state: DmChatUiState,
    chatItems: List<DmChatListItem>,
    onRetryOlder: () -> Unit,
    itemContent: DmChatItemContent,
) {
  // Rows emitted before the chat items must match leadingRowCount, because scroll targets
  // elsewhere add that count.
  if (state.isLoadingOlder) item(key = "loading_older") {
    Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
  }
  // When the error row is shown together with the loading row, the error row comes second.
  if (state.olderError != null) {
    item(key = "older_error") {
      Column(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(state.olderError, style = MaterialTheme.typography.bodySmall, color = LorroliaColors.TextSecondary)
        TextButton(onClick = onRetryOlder, modifier = Modifier.testTag("dm_chat_older_retry")) { Text("Retry") }
      }
    }
  }
  // The index passed to itemContent indexes chatItems. The lazy column's own row index is that
  // value plus leadingRowCount.
  items(
      count = chatItems.size,
      key = DmChatItemKey({ _, item -> item.stableKey }, chatItems),
      contentType = DmChatNullContentType(chatItems),
  ) { index -> itemContent.Content(this, index) }
}

internal fun emptyAction() = Unit

internal fun onMessageClick(it: DmMessageUiModel) = Unit

internal fun onMessageLongClick(it: DmMessageUiModel) = Unit

internal fun onMessageSwipe(it: DmMessageUiModel) = Unit

internal fun onMessageEdit(model: DmMessageUiModel, text: String) = Unit

internal fun onMessageSelect(it: DmMessageUiModel) = Unit

internal fun onDismissMenu() = Unit

internal fun onForwardTo(model: DmMessageUiModel, target: ForwardTarget) = Unit

internal fun onSearchQueryChange(it: String) = Unit

internal fun onInputChange(it: String) = Unit

internal fun onImageViewerChange(it: DmImageViewerState) = Unit

internal fun onCloseImageViewer() = Unit

internal fun onOpenAttachments() = Unit

internal fun onCloseAttachments() = Unit

internal fun onOpenEmojiPicker() = Unit

internal fun onCloseEmojiPicker() = Unit

internal fun onOpenSticker() = Unit

internal fun onGifQueryChange(it: String) = Unit

internal fun onStickerQueryChange(it: String) = Unit

internal fun onStickerPickerDismiss() = Unit

internal fun onReplyCancel() = Unit

internal fun onEditCancel() = Unit

internal fun onPollCancel() = Unit

internal fun onAttachmentKindSelect(it: DmAttachmentKind) = Unit

internal fun onAttachmentsPicked(
    kind: DmAttachmentKind,
    list: List<*>,
) = Unit

internal fun onLinkChange(it: String) = Unit

internal fun onCaptionChange(it: String) = Unit

internal fun onPinnedToggle(value: Boolean) = Unit

internal fun onClearHistory() = Unit

internal fun onBlockUser() = Unit

internal fun onMuteToggle(value: Boolean) = Unit

internal fun onReportUser() = Unit

internal fun onDeleteChat() = Unit

internal fun onArchiveToggle(value: Boolean) = Unit

internal fun onScrollToBottom() = Unit

internal fun onScrollToTop() = Unit

internal fun onRetrySend() = Unit

internal fun onCallStart() = Unit

internal fun onVideoCallStart() = Unit

internal fun onMenuDismiss() = Unit

internal fun onSliderChange(f: Float) = Unit

internal fun onTimestampSelect(
    label: String,
    l: Long?,
) = Unit

internal fun onProgressChange(
    label: String,
    f: Float,
) = Unit

/**
 * Reading .value during composition subscribes the caller, so setting the state recomposes the
 * screen that shows the sheet.
 */
internal fun readPendingMessage(state: MutableState<DmMessageUiModel?>): DmMessageUiModel? =
    state.value

internal fun readForwardMessage(state: MutableState<DmMessageUiModel?>): DmMessageUiModel? =
    state.value

internal fun readDeleteMessage(state: MutableState<DmMessageUiModel?>): DmMessageUiModel? =
    state.value

internal fun submitEdit(
    function: (DmMessageUiModel, String) -> Unit,
    model: DmMessageUiModel,
    it: String,
) = function(model, it)

/**
 * Clearing the selection closes the actions sheet.
 */
internal fun clearPendingMessage(state: MutableState<DmMessageUiModel?>) = setPendingMessage(state, null)

internal fun invokeModelAction(
    function: (DmMessageUiModel) -> Unit,
    model: DmMessageUiModel,
) = function(model)

/**
 * Copies ForwardEnvelope.plainPreview of the text rather than the raw stored text.
 */
internal fun copyPlainPreview(
    manager: ClipboardManager,
    text: String,
) = manager.setText(AnnotatedString(ForwardEnvelope.plainPreview(text)))

internal fun invokeForwardAction(
    function: (DmMessageUiModel) -> Unit,
    model: DmMessageUiModel,
) = function(model)

/**
 * Selecting the message opens the forward picker. The forward itself waits for forwardTo.
 */
internal fun pickForward(
    model: DmMessageUiModel,
    state: MutableState<DmMessageUiModel?>,
) = setForwardMessage(state, model)

internal fun invokeDeleteAction(
    function: (DmMessageUiModel) -> Unit,
    model: DmMessageUiModel,
) = function(model)

/**
 * Selecting the message opens the confirmation dialog. Deletion waits for runAndClearDelete.
 */
internal fun pickDelete(
    model: DmMessageUiModel,
    state: MutableState<DmMessageUiModel?>,
) = setDeleteMessage(state, model)

/**
 * Clears the selection without calling the delete callback.
 */
internal fun dismissDelete(state: MutableState<DmMessageUiModel?>) = setDeleteMessage(state, null)

@Composable
private fun ActionTextButton(
    onAction: (DmMessageUiModel) -> Unit,
    model: DmMessageUiModel,
    state: MutableState<DmMessageUiModel?>,
) {
    // Keyed on the callback and model, so the click lambda is rebuilt when either changes and
    // never runs a stale action.
    val onClick: () -> Unit = remember(onAction, model) { { runAndClearDelete(onAction, model, state) } }
    TextButton(
        onClick = onClick,
        content = { androidx.compose.material3.Text(text = "Delete") },
    )
}

/**
 * The callback runs before the selection is cleared. If it throws, the dialog stays open because
 * the clear never runs.
 */
internal fun runAndClearDelete(
    onAction: (DmMessageUiModel) -> Unit,
    model: DmMessageUiModel,
    state: MutableState<DmMessageUiModel?>,
) {
    onAction(model)
    setDeleteMessage(state, null)
}

@Composable
private fun DismissTextButton(state: MutableState<DmMessageUiModel?>) {
    // remember without keys keeps the lambda built for the first state instance passed in.
    val onClick: () -> Unit = remember { { dismissDeleteButton(state) } }
    TextButton(
        onClick = onClick,
        content = { androidx.compose.material3.Text(text = "Cancel") },
    )
}

internal fun dismissDeleteButton(state: MutableState<DmMessageUiModel?>) {
    dismissDelete(state)
}

/**
 * Forwards first and then closes the picker, so the selection stays set while the callback runs.
 */
internal fun forwardTo(
    function: (DmMessageUiModel, ForwardTarget) -> Unit,
    model: DmMessageUiModel,
    state: MutableState<DmMessageUiModel?>,
    target: ForwardTarget,
) {
    function(model, target)
    clearForward(state)
}

internal fun clearForward(state: MutableState<DmMessageUiModel?>) = setForwardMessage(state, null)

// Reports foreground state: true on resume, false on pause.
private fun DisposableEffectScope.lifecycleEffect(
    owner: LifecycleOwner,
    function: (Boolean) -> Unit,
): DisposableEffectResult {
    // Every lifecycle event is passed to dispatchLifecycle, which keeps only resume and pause.
    val observer: LifecycleEventObserver =
        androidx.lifecycle.LifecycleEventObserver { given0, given1 ->
            dispatchLifecycle(function, given0, given1)
        }
    owner.lifecycle.addObserver(observer)
    // Disposal both unregisters and reports false. Leaving composition therefore counts as
    // inactive even when no ON_PAUSE arrived.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        function(false)
    }
}

/**
 * ON_RESUME maps to true and ON_PAUSE to false. Create, start, stop, destroy and other events are
 * ignored.
 */
internal fun dispatchLifecycle(
    function: (Boolean) -> Unit,
    owner: LifecycleOwner,
    event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_RESUME -> function(true)
        Lifecycle.Event.ON_PAUSE -> function(false)
        else -> {}
    }
}

/** Sets the message whose actions sheet is open; null closes the sheet. */
internal fun setPendingMessage(state: MutableState<DmMessageUiModel?>, message: DmMessageUiModel?) {
    state.value = message
}

/** Sets the message waiting for a forward target; null closes the picker. */
internal fun setForwardMessage(state: MutableState<DmMessageUiModel?>, message: DmMessageUiModel?) {
    state.value = message
}

/** Sets the message waiting for delete confirmation; null closes the dialog. */
internal fun setDeleteMessage(state: MutableState<DmMessageUiModel?>, message: DmMessageUiModel?) {
    state.value = message
}

/** The unread marker above the first unread incoming message. */
@Composable
internal fun DmUnreadSeparator(unreadCount: Int, modifier: Modifier = Modifier) {
    // padding comes before background, so the 6dp vertical gap stays untinted and only the inner
    // band gets the glass colour.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(LorroliaColors.Glass),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the count passed in, which buildDmChatListItems sets to the number of unread
        // incoming messages.
        Text(
            text = "Непрочитанные: $unreadCount",
            color = LorroliaColors.TextSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(vertical = 4.dp),
        )
    }
}

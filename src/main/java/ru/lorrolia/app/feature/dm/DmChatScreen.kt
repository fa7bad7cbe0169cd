package ru.lorrolia.app.feature.dm

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.ImageLoader
import java.time.LocalDate
import kotlinx.coroutines.flow.distinctUntilChanged
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState
import ru.lorrolia.app.feature.auth.components.AuthScreenBackground
import ru.lorrolia.app.feature.dm.components.DmImageViewer
import ru.lorrolia.app.feature.messages.ForwardEnvelope
import ru.lorrolia.app.feature.messages.ForwardTarget
import ru.lorrolia.app.feature.messages.MessageAction
import ru.lorrolia.app.feature.messages.MessageActionsSheet
import ru.lorrolia.app.feature.messages.ForwardPickerDialog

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
    onLoadOlder: (firstVisibleIndex: String, anchorOffset: Int) -> Unit,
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
    onVoiceBubblePlayPause: (String, Long) -> Unit = { _, _ -> },
    onVoiceBubbleSeek: (messageId: String, fraction: Float) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    var selectedMessage by remember { mutableStateOf<DmMessageUiModel?>(null) }
    var forwardMessage by remember { mutableStateOf<DmMessageUiModel?>(null) }
    var deleteMessage by remember { mutableStateOf<DmMessageUiModel?>(null) }
    var viewerInfoVisible by remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    val listItems = state.listItems

    selectedMessage?.let { message ->
        val outgoing = message.direction is DmMessageDirection.Outgoing
        // This is null for non-text content, which hides both Copy and Edit.
        val text = (message.content as? DmMessageContent.Text)?.text
        MessageActionsSheet(
            onDismiss = { selectedMessage = null },
            actions =
                buildList {
                    add(
                        MessageAction("Ответить", onClick = {
                            onSetReply(message)
                        }),
                    )
                    if (text != null) {
                        add(
                            MessageAction("Копировать", onClick = {
                                clipboardManager.setText(AnnotatedString(text))
                            }),
                        )
                    }
                    // Editing is offered only for confirmed outgoing text messages. Forward
                    // envelopes are excluded, and so is anything still carrying a localTempId.
                    if (
                        outgoing &&
                        text != null &&
                        ForwardEnvelope.parse(text) == null &&
                        message.localTempId == null
                    ) {
                        add(
                            MessageAction("Изменить", onClick = {
                                onStartEdit(message)
                            }),
                        )
                    }
                    // Forwarding needs rest for the target picker. The dialog below is guarded the
                    // same way.
                    if (rest != null) {
                        add(
                            MessageAction("Переслать", onClick = {
                                forwardMessage = message
                            }),
                        )
                    }
                    // Pinning needs a server id, so it is hidden while the message is still local.
                    if (message.localTempId == null) {
                        // The label flips depending on whether this message is the one currently
                        // pinned.
                        val pinTitle = if (state.pinnedMessageId == message.id) "Открепить" else "Закрепить"
                        add(
                            MessageAction(pinTitle, onClick = {
                                onTogglePin(message)
                            }),
                        )
                    }
                    // Deleting only stages the message; the confirmation dialog below performs the
                    // actual delete.
                    add(
                        MessageAction("Удалить", destructive = true, onClick = {
                            deleteMessage = message
                        }),
                    )
                },
            emojiReactions = message.localTempId == null,
            onReactionSelected = { emoji -> onToggleReaction(message, emoji) },
            rest = rest,
        )
    }

    deleteMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { deleteMessage = null },
            text = {
                Text("Сообщение исчезнет на этом устройстве и у собеседника.")
            },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteMessage(message)
                    deleteMessage = null
                }) {
                    Text("Удалить", color = LorroliaColors.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteMessage = null }) {
                    Text("Отмена", color = LorroliaColors.textSecondary)
                }
            },
            containerColor = LorroliaColors.surfaceElevated,
        )
    }

    if (rest != null) {
        forwardMessage?.let { message ->
            ForwardPickerDialog(
                rest = rest,
                onDismiss = { forwardMessage = null },
                onPick = { target ->
                    onForward(message, target)
                    forwardMessage = null
                },
            )
        }
    }

    // Reports screen activity on resume and pause. Keyed on lifecycleOwner, so the observer is
    // re-registered when the owner changes. A lifecycle that is already resumed replays ON_RESUME
    // when the observer is added.
    DisposableEffect(lifecycleOwner) {
        val observer =
            androidx.lifecycle.LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> onScreenActive(true)
                    Lifecycle.Event.ON_PAUSE -> onScreenActive(false)
                    else -> Unit
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // showSnackbar suspends until the snackbar is dismissed, so the message is consumed only after
    // it has been shown. A new message changes the key and cancels the one still on screen.
    LaunchedEffect(state.imageActionMessage) {
        val message = state.imageActionMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        onConsumeImageActionMessage()
    }

    // Same show-then-consume order as the image action message above.
    LaunchedEffect(state.sendSnackMessage) {
        val message = state.sendSnackMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        onConsumeSendSnack()
    }

    // Consumed before launching, so the intent is cleared even if startActivity throws, since
    // runCatching swallows that. startActivity does not suspend, so the key change caused by
    // consuming cannot cancel the launch.
    LaunchedEffect(state.pendingShareIntent) {
        val intent = state.pendingShareIntent ?: return@LaunchedEffect
        onConsumeShareIntent()
        runCatching { context.startActivity(intent) }
    }

    // Viewer actions are available for plaintext images, and for E2EE images only once their bytes
    // or file are ready. viewerActionsEnabled forces them on.
    val viewerSource = state.imageViewer?.source
    // Plaintext images and already decrypted E2EE media always allow viewer actions.
    val viewerActionsAvailable =
        when (viewerSource) {
            is DmImageViewerSource.Plaintext -> true
            is DmImageViewerSource.E2ee -> {
                val mediaState = state.e2eeMediaStates[viewerSource.mediaId]
                mediaState is E2eeMediaLoadState.ReadyBytes || mediaState is E2eeMediaLoadState.ReadyFile
            }
            null -> false
        } || viewerActionsEnabled

    // The initial scroll lands on the last real message, not on a trailing separator. The token is
    // consumed even for a list without messages.
    LaunchedEffect(state.initialScrollToken) {
        state.initialScrollToken ?: return@LaunchedEffect
        val target = listItems.indexOfLast { it is DmChatListItem.Message }
        if (target >= 0) {
            listState.scrollToItem(target)
        }
        onConsumeInitialScroll()
    }

    // Reacts to each new followBottomToken. The target is the last Message entry, so trailing
    // separators are skipped.
    LaunchedEffect(state.followBottomToken) {
        state.followBottomToken ?: return@LaunchedEffect
        val target = listItems.indexOfLast { it is DmChatListItem.Message }
        if (target >= 0) {
            val info = listState.layoutInfo
            // -1 when nothing is laid out yet, which means no follow happens.
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Only follow new messages when the user is already near the bottom.
            if (lastVisible >= target - 2) {
                listState.animateScrollToItem(target)
            }
        }
        // Always consumed, even when no scroll happened, so the token fires once.
        onConsumeFollowBottom()
    }

    // The anchor is found by message id rather than by index, because prepending older items
    // shifts every index. The stored pixel offset then restores the exact position.
    LaunchedEffect(state.scrollAnchorToken, state.scrollAnchorMessageId) {
        state.scrollAnchorToken ?: return@LaunchedEffect
        val messageId = state.scrollAnchorMessageId ?: return@LaunchedEffect
        val index =
            listItems.indexOfFirst {
                it is DmChatListItem.Message && it.message.id == messageId
            }
        // If the message is no longer in the list, no scroll happens, but the token is still
        // consumed below.
        if (index >= 0) {
            listState.scrollToItem(index, state.scrollAnchorOffset)
        }
        onConsumeScrollAnchor()
    }

    // Restarts whenever paging flags or the item count change, so collection resumes after each
    // older page lands. It does nothing during the initial load or once hasMore is false. Each
    // distinct (index, offset) pair is reported, including the first one on collect, and the
    // callee decides whether to fetch. The index is passed as a string because the callback takes
    // it as one.
    LaunchedEffect(state.hasMore, state.isLoadingOlder, state.initialLoading, listItems.size) {
        if (state.initialLoading || !state.hasMore) return@LaunchedEffect
        snapshotFlow {
            listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
        }
            .distinctUntilChanged()
            .collect { (firstVisible, offset) ->
                onLoadOlder(firstVisible.toString(), offset)
            }
    }

    Box(
        modifier = modifier.fillMaxSize(),
    ) {
        AuthScreenBackground {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(DmPalette.RoseBackground.copy(alpha = 0.34f)),
            ) {
                DmChatTopBar(
                    peer = state.peer,
                    voiceCallAvailable = state.isE2EE,
                    historyBackupEnabled = state.historyBackupEnabled,
                    pinnedMessageText = state.pinnedMessageText,
                    imageLoader = imageLoader,
                    onBack = onBack,
                    onOpenPeerProfile = onOpenPeerProfile,
                    onOpenHistoryTransfer = onOpenHistoryTransfer,
                    onStartCall = onStartCall,
                    onOpenSearch = { Unit },
                    onUnpinCurrent = onUnpinCurrent,
                )
                HorizontalDivider(color = LorroliaColors.borderSubtle, thickness = 0.8.dp)

                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                ) {
                    // Precedence order: initial loading, then initial error, then the empty state,
                    // then the list.
                    when {
                        state.initialLoading ->
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxSize()
                                        .padding(24.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(color = LorroliaColors.primary, strokeWidth = 2.dp)
                            }

                        state.initialError != null ->
                            Column(
                                modifier =
                                    Modifier
                                        .fillMaxSize()
                                        .padding(24.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = state.initialError,
                                    color = LorroliaColors.textSecondary,
                                    textAlign = TextAlign.Center,
                                )
                                Button(onClick = onRetryInitial) {
                                    Text("Повторить")
                                }
                            }

                        listItems.isEmpty() ->
                            Box(
                                modifier =
                                    Modifier
                                        .fillMaxSize()
                                        .padding(32.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = "Начните переписку",
                                    style = LorroliaTextStyles.body,
                                    color = LorroliaColors.textSecondary,
                                )
                            }

                        else ->
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = listState,
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // The loading indicator and the older-page error are mutually
                                // exclusive, and loading wins.
                                if (state.isLoadingOlder) {
                                    item(key = "loading-older") {
                                        Box(
                                            modifier =
                                                Modifier
                                                    .fillMaxWidth()
                                                    .padding(8.dp),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            CircularProgressIndicator(strokeWidth = 2.dp, color = LorroliaColors.primary)
                                        }
                                    }
                                } else if (state.olderError != null) {
                                    item(key = "older-error") {
                                        TextButton(
                                            onClick = onRetryOlder,
                                            modifier = Modifier.fillMaxWidth(),
                                        ) {
                                            Text(state.olderError, color = LorroliaColors.error)
                                        }
                                    }
                                }

                                // Keys must be unique across the list, because LazyColumn rejects
                                // duplicate keys. The content type lets separators and bubbles
                                // reuse compositions of their own kind.
                                items(
                                    items = listItems,
                                    key = DmChatListItem::stableKey,
                                    contentType = { it ->
                                        when (it) {
                                            is DmChatListItem.DateSeparator -> "date"
                                            is DmChatListItem.UnreadSeparator -> "unread"
                                            is DmChatListItem.Message -> "message"
                                        }
                                    },
                                ) { item ->
                                    when (item) {
                                        is DmChatListItem.DateSeparator -> DmDateSeparator(item.label)
                                        is DmChatListItem.UnreadSeparator -> DmUnreadSeparator(item.unreadCount)
                                        is DmChatListItem.Message ->
                                            DmMessageBubble(
                                                model = item.message,
                                                imageLoader = imageLoader,
                                                onTap = {
                                                    val uri = item.message.localAttachmentUri
                                                    when {
                                                        // The pending-media branches come first, so tapping
                                                        // an undecrypted E2EE image fetches or retries it
                                                        // instead of opening the viewer.
                                                        item.message.isE2EEMediaPending && !item.message.isFailed ->
                                                            onEnsureE2eeMedia(item.message.id)

                                                        item.message.isE2EEMediaPending &&
                                                            (
                                                                item.message.e2eeMediaLoadState == E2eeMediaLoadState.Failed ||
                                                                    item.message.isFailed
                                                            ) ->
                                                            onRetryE2eeMedia(item.message.id)

                                                        // Voice bubbles handle playback through
                                                        // onVoicePlayPause, so a plain tap does nothing.
                                                        item.message.isVoiceMessage -> Unit

                                                        // The viewer opens only when a local URI exists.
                                                        item.message.isImageMessage && uri != null ->
                                                            onOpenImage(
                                                                DmImageViewerState(
                                                                    messageId = item.message.id,
                                                                    localUri = uri.toString(),
                                                                    caption = item.message.imageCaption,
                                                                ),
                                                            )
                                                    }
                                                },
                                                onRetryFailed = {
                                                    item.message.localTempId?.let(onRetryFailedMessage)
                                                },
                                                onRetryE2eeMedia = {
                                                    onRetryE2eeMedia(item.message.id)
                                                },
                                                onVoicePlayPause = onVoiceBubblePlayPause,
                                                onVoiceSeek = onVoiceBubbleSeek,
                                                onLongPress = { selectedMessage = item.message },
                                                onSelectReaction = onToggleReaction,
                                            )
                                    }
                                }
                            }
                    }
                }
            }
        }

        state.imageViewer?.let { viewer ->
            val mediaState =
                when (val source = viewer.source) {
                    is DmImageViewerSource.E2ee -> state.e2eeMediaStates[source.mediaId]
                    is DmImageViewerSource.Plaintext -> null
                }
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
 * An entry of the chat list. stableKey is used as the LazyColumn key, so it must be unique within
 * one built list.
 */
internal sealed interface DmChatListItem {
    val stableKey: String

    data class DateSeparator(val label: String) : DmChatListItem {
        /**
         * Unique only while each date appears in a single run. buildDmChatListItems emits one
         * separator per change of date, so input messages must be ordered by date.
         */
        override val stableKey: String = "date:$label"
    }

    data class UnreadSeparator(val unreadCount: Int) : DmChatListItem {
        /**
         * A constant key, which is valid because buildDmChatListItems inserts at most one unread
         * separator.
         */
        override val stableKey: String = "unread"
    }

    data class Message(val message: DmMessageUiModel) : DmChatListItem {
        override val stableKey: String
            get() = message.stableListKey
    }
}

/**
 * While a message is pending its key uses localTempId, and after that its id. If localTempId is
 * later cleared, the key changes and the item is treated as a new one.
 */
private val DmMessageUiModel.stableListKey: String
    get() {
        val pending = localTempId
        return if (pending != null) "local-$pending" else "msg-$id"
    }

/**
 * Inserts a date separator before the first message of each new date. It also inserts one unread
 * separator before the first unread incoming message.
 */
internal fun buildDmChatListItems(messages: List<DmMessageUiModel>): List<DmChatListItem> {
    // The extra 8 slots are headroom for separators.
    val items = ArrayList<DmChatListItem>(messages.size + 8)
    var previousDate: LocalDate? = null
    var unreadSeparatorInserted = false
    // The total count of unread incoming messages. Nothing is decremented before the first unread
    // message, so the separator shows this full count.
    var unreadRemaining = messages.count(::isDmUnreadIncoming)

    messages.forEach { message ->
        val messageDate = message.localDate
        // Messages without a date get no separator and leave previousDate unchanged.
        if (messageDate != null && messageDate != previousDate) {
            items += DmChatListItem.DateSeparator(formatDmDateSeparator(messageDate))
            previousDate = messageDate
        }
        // Example: for [incoming read, outgoing, incoming unread, outgoing, incoming unread], the
        // count is 2. The separator goes before the third message and shows 2. When both apply,
        // the date separator comes before it.
        if (!unreadSeparatorInserted && unreadRemaining > 0 && isDmUnreadIncoming(message)) {
            items += DmChatListItem.UnreadSeparator(unreadRemaining)
            unreadSeparatorInserted = true
        }
        if (isDmUnreadIncoming(message)) {
            unreadRemaining -= 1
        }
        items += DmChatListItem.Message(message)
    }
    return items
}

/**
 * Outgoing messages never count as unread, whatever their readAt value.
 */
private fun isDmUnreadIncoming(model: DmMessageUiModel): Boolean =
    model.direction == DmMessageDirection.Incoming && model.readAt == null

package ru.lorrolia.app.feature.groupchat

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.ImageLoader
import kotlinx.coroutines.flow.distinctUntilChanged
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.feature.auth.components.AuthScreenBackground
import ru.lorrolia.app.feature.chat.ChatBackgroundLayer
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar
import ru.lorrolia.app.feature.dm.DmImageViewerSource
import ru.lorrolia.app.feature.dm.DmImageViewerState
import ru.lorrolia.app.feature.dm.components.DmDateSeparator
import ru.lorrolia.app.feature.dm.components.DmImageViewer
import ru.lorrolia.app.feature.groupchat.components.GroupChatComposerBar
import ru.lorrolia.app.feature.groupchat.components.GroupChatMessageBubble
import ru.lorrolia.app.feature.messages.ForwardEnvelope
import ru.lorrolia.app.feature.messages.ForwardPickerDialog
import ru.lorrolia.app.feature.messages.ForwardTarget
import ru.lorrolia.app.feature.messages.MentionSuggestions
import ru.lorrolia.app.feature.messages.MessageAction
import ru.lorrolia.app.feature.messages.MessageActionsSheet
import ru.lorrolia.app.feature.messages.PinnedMessageBar
import ru.lorrolia.app.feature.messages.StickerGifSheet

/**
 * Root screen composable. It reads title and avatar from every state, but list, composer, pinned
 * bar and viewer only from Ready. It also reports resume and pause of the surrounding lifecycle
 * through onScreenActive. Most callbacks default to no-ops, so a caller passes only the ones it
 * supports. Forwarding is only offered when rest is non-null.
 */
@Composable
internal fun GroupChatScreen(
    state: GroupChatUiState,
    imageLoader: ImageLoader,
    accountId: String,
    onBack: () -> Unit,
    rest: LorroliaRest? = null,
    onDeleteMessage: (GroupChatMessageUiModel) -> Unit = {},
    onToggleReaction: (GroupChatMessageUiModel, String) -> Unit = { _, _ -> },
    onTogglePin: (GroupChatMessageUiModel) -> Unit = {},
    onUnpinCurrent: () -> Unit = {},
    onForward: (GroupChatMessageUiModel, ForwardTarget) -> Unit = { _, _ -> },
    onOpenProfile: (senderId: String) -> Unit = {},
    onOpenInfo: () -> Unit = {},
    onRetryInitial: () -> Unit,
    onJoin: () -> Unit = {},
    onRetryOlder: () -> Unit,
    onLoadOlder: (messageId: String, offset: Int) -> Unit,
    onConsumeInitialScroll: () -> Unit,
    onConsumeScrollAnchor: () -> Unit,
    onConsumeFollowBottom: () -> Unit,
    onConsumeSnack: () -> Unit,
    onComposerTextChange: (String) -> Unit = {},
    onSendToken: (String) -> Unit = {},
    mentionChatId: String? = null,
    mentionMeId: String = "",
    onSendMessage: () -> Unit = {},
    onClearReply: () -> Unit = {},
    onToggleAttachmentMenu: () -> Unit = {},
    onDismissAttachmentMenu: () -> Unit = {},
    onAttachmentKindSelected: (kind: GroupAttachmentKind) -> Unit = {},
    onAttachmentUrisPicked: (kind: GroupAttachmentKind, uris: List<Uri>) -> Unit = { _, _ -> },
    onRemoveAttachment: (id: String) -> Unit = {},
    onReplyToMessage: (GroupChatMessageUiModel) -> Unit = {},
    canEditMessage: (GroupChatMessageUiModel) -> Boolean = { false },
    onStartEdit: (GroupChatMessageUiModel) -> Unit = {},
    onJumpToReply: (GroupChatMessageUiModel) -> Unit = {},
    onOpenImage: (DmImageViewerState) -> Unit = {},
    onCloseImageViewer: () -> Unit = {},
    onSaveViewerImage: () -> Unit = {},
    onShareViewerImage: () -> Unit = {},
    onShowViewerInfo: () -> Unit = {},
    onDismissViewerInfo: () -> Unit = {},
    onConsumeShareIntent: () -> Intent? = { null },
    onScreenActive: (active: Boolean) -> Unit = {},
    onVoicePermissionResult: (granted: Boolean) -> Unit = {},
    onVoiceRecordStart: () -> Unit = {},
    onVoiceRecordLock: () -> Unit = {},
    onVoiceCancelHint: (active: Boolean) -> Unit = {},
    onVoiceRecordRelease: () -> Unit = {},
    onVoiceRecordCancel: () -> Unit = {},
    onVoiceLockedStop: () -> Unit = {},
    onVoicePreviewPlayPause: () -> Unit = {},
    onVoicePreviewDelete: () -> Unit = {},
    onVoicePreviewSend: () -> Unit = {},
    onVoicePreviewSeek: (seconds: Float) -> Unit = {},
    onVoiceBubblePlayPause: (storageKey: String?, durationMs: Long?) -> Unit = { _, _ -> },
    onVoiceBubbleSeek: (storageKey: String?, fraction: Float) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // Opens the message action sheet while non-null. It is set by the bubble's reply/long-press
    // callback and cleared by the sheet's dismiss callback.
    var pickedMessage by remember { mutableStateOf<GroupChatMessageUiModel?>(null) }
    // Opens the forward picker while non-null. It is only set by the forward action, and that
    // action is only offered when rest is non-null.
    var forwardTarget by remember { mutableStateOf<GroupChatMessageUiModel?>(null) }
    // Opens the delete confirmation dialog while non-null. All three slots are held with remember,
    // so they reset whenever this composable leaves composition.
    var deleteTarget by remember { mutableStateOf<GroupChatMessageUiModel?>(null) }
    val clipboard = LocalClipboardManager.current
    // Null for Loading and Error. Every ready?. read below then falls back to null or false
    // instead of failing.
    val ready = state as? GroupChatUiState.Ready
    // The when is exhaustive over the three states, so adding a state subclass forces this and
    // avatarKey to be updated.
    val title = when (state) {
        is GroupChatUiState.Loading -> state.title
        is GroupChatUiState.Ready -> state.title
        is GroupChatUiState.Error -> state.title
    }
    val avatarKey = when (state) {
        is GroupChatUiState.Loading -> state.avatarKey
        is GroupChatUiState.Ready -> state.avatarKey
        is GroupChatUiState.Error -> state.avatarKey
    }
    // Only Ready carries a subtitle. For other states the header shows the title alone.
    val subtitle = ready?.subtitle

    // Builds the action list fresh on each recomposition from the picked message. Only text
    // content can be copied, so image or voice messages get no copy entry.
    pickedMessage?.let { msg ->
        val text = (msg.content as? GroupMessageContent.Text)?.text
        // Own messages can always be deleted; others only by the owner, admins and moderators.
        val canModerate = when (msg.direction) {
            is GroupMessageDirection.Outgoing -> true
            else -> ready?.meta?.isOwner == true ||
                ready?.meta?.role == "admin" ||
                ready?.meta?.role == "moderator"
        }
        // Per-chat key handed to the action sheet for its reactions settings. For example, chatId
        // "42" gives "group-chats/42/reactions-settings".
        val reactionsKey = "group-chats/${msg.chatId}/reactions-settings"
        // Actions in order: reply, copy (text only), edit (when canEditMessage allows), forward
        // (when rest exists), pin or unpin, sender profile (incoming only), delete (when
        // canModerate).
        val actions = buildList {
            add(MessageAction("Ответить") { onReplyToMessage(msg) })
            if (text != null) {
                add(
                    MessageAction("Копировать") {
                        // Copies the raw text held in the message content, not any formatted
                        // rendering of it.
                        clipboard.setText(AnnotatedString(text))
                    },
                )
            }
            // Whether editing is allowed is decided entirely by the caller's predicate; the
            // default predicate answers false.
            if (canEditMessage(msg)) {
                add(MessageAction("Изменить") { onStartEdit(msg) })
            }
            if (rest != null) {
                add(
                    MessageAction("Переслать") {
                        // Only records the target; the forward picker below opens on the next
                        // composition because forwardTarget is observable state.
                        forwardTarget = msg
                    },
                )
            }
            // The label flips to unpin when this message is the chat's current pin. With no Ready
            // state, null never equals the id, so pin is shown.
            val pinned = ready?.pinnedMessageId == msg.id
            add(
                MessageAction(if (pinned) "Открепить" else "Закрепить") {
                    onTogglePin(msg)
                },
            )
            // Own messages get no profile entry; incoming and any other non-outgoing direction do.
            if (msg.direction !is GroupMessageDirection.Outgoing) {
                add(
                    MessageAction("Профиль: ${msg.senderLabel}") {
                        onOpenProfile(msg.senderId)
                    },
                )
            }
            if (canModerate) {
                add(
                    MessageAction("Удалить", true) {
                        // Delete does not act straight away; it sets deleteTarget so the
                        // confirmation dialog has to be accepted first.
                        deleteTarget = msg
                    },
                )
            }
        }
        // Reactions go straight to onToggleReaction with the picked message. The third lambda is
        // the only place that clears pickedMessage.
        MessageActionsSheet(
            true,
            { emoji -> onToggleReaction(msg, emoji) },
            actions,
            { pickedMessage = null },
            rest,
            reactionsKey,
        )
    }

    // Confirmation before deletion. Confirm clears the target first so the dialog closes on the
    // same recomposition that hands the message to onDeleteMessage. Dismiss and Cancel only clear
    // it.
    deleteTarget?.let { msg ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { deleteTarget = null },
            text = { androidx.compose.material3.Text("Это действие нельзя отменить.") },
            confirmButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        deleteTarget = null
                        onDeleteMessage(msg)
                    },
                ) {
                    // The confirm label reuses the delete action's wording so the two match.
                    androidx.compose.material3.Text("Удалить")
                }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { deleteTarget = null }) {
                    androidx.compose.material3.Text("Отмена")
                }
            },
            containerColor = LorroliaColors.SurfaceElevated,
        )
    }

    // Checked again here because rest is passed on to the picker as a non-null value.
    if (rest != null) {
        forwardTarget?.let { msg ->
            ForwardPickerDialog(
                rest,
                { target ->
                    onForward(msg, target)
                    // Cleared after forwarding so one pick sends the message once and closes the
                    // picker.
                    forwardTarget = null
                },
                { forwardTarget = null },
            )
        }
    }

    // Shared by the lazy column and every scroll effect below. All index math on it must count the
    // leading rows.
    val listState = rememberLazyListState()
    // Remembered so snackbars already queued survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // Keyed on the lifecycle owner, so a new owner swaps the observer. An observer added while the
    // lifecycle is already resumed is sent ON_RESUME when it is registered, so the screen reports
    // active at once.
    DisposableEffect(lifecycleOwner) {
        // Only resume and pause count. Other events such as start or stop leave the reported state
        // as it was.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> onScreenActive(true)
                Lifecycle.Event.ON_PAUSE -> onScreenActive(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Leaving composition always reports inactive, even if ON_PAUSE never arrived.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            onScreenActive(false)
        }
    }

    // Empty for non-Ready states, so the index searches below give -1 and skip scrolling.
    val items = ready?.items ?: emptyList()
    val snackMsg = ready?.snackMessage

    // Keyed on the message text. showSnackbar suspends until the snackbar is dismissed or times
    // out, and only then is the message consumed. If the key changes mid-show, the coroutine is
    // cancelled before consume runs.
    LaunchedEffect(snackMsg) {
        ready?.snackMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            onConsumeSnack()
        }
    }

    // Consumes the intent before launching it, so a recomposition cannot launch it twice.
    // runCatching swallows launch failures such as no activity being able to handle the intent.
    LaunchedEffect(ready?.pendingShareIntent) {
        ready?.pendingShareIntent?.let { intent ->
            onConsumeShareIntent()
            runCatching { context.startActivity(intent) }
        }
    }

    // Re-run when the item count changes, so a pending initial scroll still happens once items
    // arrive. It jumps without animation to the last Message item, then consumes the flag even
    // when no message was found.
    LaunchedEffect(ready?.initialScrollPending, items.size) {
        if (ready?.initialScrollPending == true) {
            val anchor = items.indexOfLast { it is GroupChatListItem.Message }
            if (anchor >= 0) {
                listState.scrollToItem(anchor)
            }
            onConsumeInitialScroll()
        }
    }

    // Jumps to the newest message only if the last visible row is within two rows of it. Example:
    // newest message at item 19 with an older-page loader showing (one leading row) puts it at row
    // 20; the threshold is 19 + 1 - 2 = 18, so it scrolls only when row 18 or later is visible.
    // The flag is consumed either way.
    LaunchedEffect(ready?.followBottom, items.size) {
        if (ready?.followBottom == true) {
            val last = items.indexOfLast { it is GroupChatListItem.Message }
            if (last >= 0) {
                val layout = listState.layoutInfo
                val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
                // Only follow new messages when the user is already near the bottom.
                if (lastVisible >= last + leadingRowCount(ready) - 2) {
                    listState.animateScrollToItem(last + leadingRowCount(ready))
                }
            }
            onConsumeFollowBottom()
        }
    }

    // Restores position after older messages are prepended: finds the anchor message by id in
    // items, adds the leading rows to get its row, and applies the saved pixel offset. An anchor
    // that is no longer present is dropped silently, still consumed.
    LaunchedEffect(ready?.scrollAnchorMessageId, ready?.scrollAnchorOffset) {
        // With no anchor there is nothing to consume, so the effect exits without calling back.
        val anchorId = ready?.scrollAnchorMessageId ?: return@LaunchedEffect
        val index = items.indexOfFirst { it is GroupChatListItem.Message && it.message.id == anchorId }
        if (index >= 0) {
            listState.scrollToItem(index + leadingRowCount(ready), ready.scrollAnchorOffset)
        }
        onConsumeScrollAnchor()
    }

    // Watches scroll position to request older pages. Returning early while loading or when
    // nothing older remains ends the collection. A change in any key restarts it with fresh items
    // and leading-row counts.
    LaunchedEffect(ready?.hasMoreOlder, ready?.olderLoading, ready?.olderError, items.size) {
        if (ready?.hasMoreOlder != true || ready.olderLoading) return@LaunchedEffect
        // Emits the first visible row and its offset on every scroll, but distinctUntilChanged
        // drops repeats of the same pair.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (firstIndex, firstOffset) ->
                if (firstIndex <= 3) {
                    // Maps the top visible row back to an item; loader and error rows give a
                    // negative index, so getOrNull returns null. Example: one leading row and
                    // firstIndex 2 read items[1]. A date separator there yields no anchor and no
                    // request.
                    val anchorId = (items.getOrNull(firstIndex - leadingRowCount(ready)) as? GroupChatListItem.Message)?.message?.id
                    if (anchorId != null) {
                        // Passes the anchor id and offset so the state holder can later hand them
                        // back as the scroll anchor. It can fire once per distinct position until
                        // olderLoading turns true and restarts this effect.
                        onLoadOlder(anchorId, firstOffset)
                    }
                }
            }
    }

    // Stacking order matters: the conversation is drawn first, the image viewer over it, and the
    // snackbar host last so messages show above the viewer.
    Box(modifier = modifier.fillMaxSize()) {
        AuthScreenBackground {
            GroupChatConversationScaffold(
                state = state,
                title = title,
                avatarKey = avatarKey,
                subtitle = subtitle,
                imageLoader = imageLoader,
                listState = listState,
                onBack = onBack,
                onOpenInfo = onOpenInfo,
                onRetryInitial = onRetryInitial,
                onRetryOlder = onRetryOlder,
                onJoin = onJoin,
                onUnpinCurrent = onUnpinCurrent,
                onMessageLongPress = { model -> pickedMessage = model },
                onToggleReaction = onToggleReaction,
                onOpenImage = onOpenImage,
                onJumpToReply = onJumpToReply,
                onVoicePlayPause = onVoiceBubblePlayPause,
                onVoiceSeek = onVoiceBubbleSeek,
                mentionChatId = mentionChatId,
                mentionMeId = mentionMeId,
                onComposerTextChange = onComposerTextChange,
                onSendToken = onSendToken,
                onSendMessage = onSendMessage,
                onClearReply = onClearReply,
                onToggleAttachmentMenu = onToggleAttachmentMenu,
                onDismissAttachmentMenu = onDismissAttachmentMenu,
                onAttachmentKindSelected = onAttachmentKindSelected,
                onAttachmentUrisPicked = onAttachmentUrisPicked,
                onRemoveAttachment = onRemoveAttachment,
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
            )
        }

        // The viewer appears only when Ready holds a viewer state.
        val viewer = ready?.imageViewer
        if (ready != null && viewer != null) {
            // The fifth argument is true only for Plaintext sources. The second argument is null
            // and the ninth is a no-op; the other callbacks come from the caller.
            DmImageViewer(
                viewer,
                null,
                accountId,
                imageLoader,
                viewer.source is DmImageViewerSource.Plaintext,
                ready.imageExportBusy,
                ready.imageInfo,
                onCloseImageViewer,
                {},
                onSaveViewerImage,
                onShareViewerImage,
                onShowViewerInfo,
                onDismissViewerInfo,
            )
        }

        // Pinned to the bottom and lifted by the navigation bar inset plus 16dp so it clears the
        // system bars.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp),
        )
    }
}

/**
 * Renders the group chat conversation: a header, an optional pinned bar, a body chosen by state, and a
 * composer only when state is Ready. The pinned bar reads ready, while the body and composer read
 * state, so the pinned bar can show whenever ready is non-null, whatever state is.
 */
@Composable
private fun GroupChatConversationScaffold(
    state: GroupChatUiState,
    title: String,
    avatarKey: String?,
    subtitle: String?,
    imageLoader: ImageLoader,
    listState: LazyListState,
    onBack: () -> Unit,
    onOpenInfo: () -> Unit,
    onRetryInitial: () -> Unit,
    onRetryOlder: () -> Unit,
    onJoin: () -> Unit,
    onUnpinCurrent: () -> Unit,
    onMessageLongPress: (GroupChatMessageUiModel) -> Unit,
    onToggleReaction: (GroupChatMessageUiModel, String) -> Unit,
    onOpenImage: (DmImageViewerState) -> Unit,
    onJumpToReply: (GroupChatMessageUiModel) -> Unit,
    onVoicePlayPause: (String?, Long?) -> Unit,
    onVoiceSeek: (String?, Float) -> Unit,
    mentionChatId: String?,
    mentionMeId: String,
    onComposerTextChange: (String) -> Unit,
    onSendToken: (String) -> Unit,
    onSendMessage: () -> Unit,
    onClearReply: () -> Unit,
    onToggleAttachmentMenu: () -> Unit,
    onDismissAttachmentMenu: () -> Unit,
    onAttachmentKindSelected: (GroupAttachmentKind) -> Unit,
    onAttachmentUrisPicked: (GroupAttachmentKind, List<Uri>) -> Unit,
    onRemoveAttachment: (String) -> Unit,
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
) {
    // Same cast as the caller: the pinned bar reads this, while the body and composer branch on
    // state.
    val ready = state as? GroupChatUiState.Ready
    // Status and navigation bar padding are applied once here, so the rows inside do not add their
    // own system insets.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .testTag("gc_chat_screen"),
    ) {
        // Fixed-height header: back button, group avatar, then the title column.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 4.dp)
                    .testTag("gc_chat_header"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description is given for the back icon.
            IconButton(onClick = onBack, modifier = Modifier.testTag("gc_chat_back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            LorroliaDialogAvatar(
                kind = DialogKind.Group,
                avatarKey = avatarKey,
                imageLoader = imageLoader,
                size = 36.dp,
            )
            // weight(1f) gives the title column the rest of the width, so long titles ellipsize
            // instead of pushing past the edge. Tapping anywhere in it opens chat info.
            Column(
                modifier =
                    Modifier
                        .padding(start = 10.dp, end = 12.dp)
                        .weight(1f)
                        .clickable(onClick = onOpenInfo),
            ) {
                Text(
                    text = title,
                    color = LorroliaColors.TextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Blank subtitles are hidden, not drawn as an empty line.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        modifier = Modifier.testTag("gc_chat_subtitle"),
                        color = LorroliaColors.TextSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        // The second argument is a no-op, so only the unpin callback does anything.
        ready?.pinnedPreview?.let { pinnedPreview ->
            PinnedMessageBar(pinnedPreview, {}, onUnpinCurrent)
        }
        // Takes all height left between header and composer; weight makes the composer keep its
        // own size.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
        ) {
            // Drawn first so every body variant sits on the same chat background.
            ChatBackgroundLayer(Modifier.matchParentSize())
            when (state) {
                is GroupChatUiState.Loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize().testTag("gc_chat_initial_loading"),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = LorroliaColors.PrimaryBright)
                    }
                }

                is GroupChatUiState.Error -> {
                    Column(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .padding(24.dp)
                                .testTag("gc_chat_initial_error"),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = state.message,
                            style = MaterialTheme.typography.bodyLarge,
                            color = LorroliaColors.TextSecondary,
                        )
                        // Join and retry are independent flags, so both, one or neither button may
                        // show under the error text.
                        if (state.canJoin) {
                            Button(onClick = onJoin, modifier = Modifier.padding(top = 16.dp)) {
                                Text(stringResource(R.string.group_chat_join))
                            }
                        }
                        if (state.canRetry) {
                            TextButton(
                                onClick = onRetryInitial,
                                modifier = Modifier.testTag("gc_chat_retry"),
                            ) {
                                Text(stringResource(R.string.group_chat_retry))
                            }
                        }
                    }
                }

                is GroupChatUiState.Ready -> {
                    // A Ready list with only date separators, or with no items, shows the
                    // empty-history text instead of the list, so the older-page rows are not shown
                    // then either.
                    if (state.items.any { it is GroupChatListItem.Message }) {
                        // reverseLayout is off, so row 0 is the oldest and scrolling to the end
                        // reaches the newest message, as the scroll effects assume.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize().testTag("gc_chat_message_list"),
                            state = listState,
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            reverseLayout = false,
                        ) {
                            groupChatItems(
                                state,
                                onRetryOlder,
                                imageLoader,
                                onVoicePlayPause,
                                onVoiceSeek,
                                onOpenImage,
                                onJumpToReply,
                                onMessageLongPress,
                                onToggleReaction,
                            )
                        }
                    } else {
                        Box(
                            modifier = Modifier.fillMaxSize().padding(24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = stringResource(R.string.dm_empty_history),
                                style = MaterialTheme.typography.bodyLarge,
                                color = LorroliaColors.TextSecondary,
                            )
                        }
                    }
                }
            }
        }
        // The composer exists only in Ready, either locked or interactive.
        if (state is GroupChatUiState.Ready) {
            // While locked, the locked banner replaces the composer entirely, along with stickers
            // and mention suggestions.
            if (state.composerLocked) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(LorroliaColors.SurfaceElevated.copy(alpha = 0.92f))
                            .imePadding()
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                            .testTag("gc_composer_locked"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = state.composerLockReason ?: "Отправка недоступна",
                        modifier =
                            Modifier
                                .background(LorroliaColors.Glass, RoundedCornerShape(12.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = LorroliaColors.TextSecondary,
                    )
                }
            } else {
                // Remembered inside the unlocked branch, so the sheet flag resets to closed
                // whenever the composer locks and unlocks.
                var stickerSheetOpen by remember { mutableStateOf(false) }
                if (stickerSheetOpen) {
                    // Picking a token closes the sheet before sending it; dismissing only closes
                    // it.
                    StickerGifSheet(
                        { token ->
                            stickerSheetOpen = false
                            onSendToken(token)
                        },
                        { stickerSheetOpen = false },
                    )
                }
                // Suggestions need the chat to look members up in; without it they are hidden.
                if (mentionChatId != null) {
                    MentionSuggestions(mentionChatId, mentionMeId, state.composerText, onComposerTextChange)
                }
                // Progress and duration come from the local voice preview while it is playing.
                val voicePlayback = state.voicePlayback
                // Only the local preview counts, and a zero duration gives 0 so there is no
                // division by zero. Example: positionMs 1500 of durationMs 6000 gives 0.25.
                // coerceIn keeps a position past the end at 1.
                val voicePreviewProgress =
                    if (voicePlayback != null && voicePlayback.mediaId == "preview:local" && voicePlayback.durationMs > 0L) {
                        (voicePlayback.positionMs.toFloat() / voicePlayback.durationMs).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                val previewPhase = state.voicePhase as? GroupVoiceComposerPhase.Preview
                // Prefers the live preview playback duration, then the Preview phase's duration,
                // else 0. Example: nothing playing and a Preview phase of 4200 ms gives 4200.
                val voiceDurationMs =
                    state.voicePlayback
                        ?.takeIf { it.mediaId == "preview:local" && it.durationMs > 0L }
                        ?.durationMs
                        ?: (previewPhase?.durationMs ?: 0L)
                // A reply labelled as editing hides the sticker button.
                val onOpenStickerSheet: (() -> Unit)? =
                    if (state.reply?.senderName == "Редактирование") {
                        null
                    } else {
                        { stickerSheetOpen = true }
                    }
                // Receives the derived voice progress and duration; every other value is passed
                // straight from state or from the caller's callbacks.
                GroupChatComposerBar(
                    text = state.composerText,
                    reply = state.reply,
                    attachments = state.attachments,
                    attachmentMenuOpen = state.attachmentMenuOpen,
                    sendEnabled = state.sendEnabled,
                    sendBusy = state.sendBusy,
                    canAttachMedia = state.canAttachMedia,
                    canSendVoice = state.canSendVoice,
                    imageLoader = imageLoader,
                    voicePhase = state.voicePhase,
                    voicePreviewPlaying = state.voicePreviewPlaying,
                    voicePreviewProgress = voicePreviewProgress,
                    voiceDurationMs = voiceDurationMs,
                    onTextChange = onComposerTextChange,
                    onOpenStickers = onOpenStickerSheet,
                    onSend = onSendMessage,
                    onClearReply = onClearReply,
                    onToggleAttachmentMenu = onToggleAttachmentMenu,
                    onDismissAttachmentMenu = onDismissAttachmentMenu,
                    onPickKind = onAttachmentKindSelected,
                    onUrisPicked = onAttachmentUrisPicked,
                    onRemoveAttachment = onRemoveAttachment,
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
                    modifier =
                    Modifier
                        .fillMaxWidth()
                        .imePadding(),
                )
            }
        }
    }
}

/** Content of the chat lazy column: older-page loader, older-page error with retry, then the list items. */
private fun LazyListScope.groupChatItems(
    state: GroupChatUiState.Ready,
    onOlderRetry: () -> Unit,
    imageLoader: ImageLoader,
    onVoicePlayPause: (String?, Long?) -> Unit,
    onVoiceSeek: (String?, Float) -> Unit,
    onOpenImage: (DmImageViewerState) -> Unit,
    onJumpToReply: (GroupChatMessageUiModel) -> Unit,
    onMessageLongPress: (GroupChatMessageUiModel) -> Unit,
    onToggleReaction: (GroupChatMessageUiModel, String) -> Unit,
) {
    // Leading row shown while an older page loads; it and the error row below are what
    // leadingRowCount counts, so both must stay in sync with it.
    if (state.olderLoading) {
        item(key = "loading_older") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp,
                    color = LorroliaColors.Accent,
                )
            }
        }
    }
    // Second possible leading row. It can show together with the loader, giving two rows before
    // the items.
    if (state.olderError != null) {
        item(key = "older_error") {
            Column(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = state.olderError,
                    style = MaterialTheme.typography.bodySmall,
                    color = LorroliaColors.TextSecondary,
                )
                // Retry is handed to the caller; this row leaves the list only once olderError
                // becomes null.
                TextButton(
                    onClick = onOlderRetry,
                    modifier = Modifier.testTag("gc_chat_older_retry"),
                ) {
                    Text("Повторить", color = LorroliaColors.Accent)
                }
            }
        }
    }
    // Stable keys let the lazy column keep the visible item in place when older items are
    // prepended. Separator ids and message ids must not collide with each other or with the two
    // fixed row keys.
    itemsIndexed(
        items = state.items,
        key = { _, item ->
            when (item) {
                is GroupChatListItem.DateSeparator -> item.id
                is GroupChatListItem.Message -> item.message.id
            }
        },
    ) { index, item ->
        when (item) {
            is GroupChatListItem.DateSeparator -> {
                // The mapper already formats the label for display.
                DmDateSeparator(item.label)
            }
            is GroupChatListItem.Message -> {
                // index here is the position within state.items, not the lazy column row, so no
                // leading-row offset is needed.
                val msg = item.message
                // Consecutive non-system messages from the same sender share one header; the row
                // above is read from state.items, so index 0 or a separator gives a full header.
                val prevMsg = (state.items.getOrNull(index - 1) as? GroupChatListItem.Message)?.message
                // Example: two messages in a row from sender A make the second compact. If either
                // message is a system message, a full header is shown.
                val compactHeader =
                    prevMsg != null && !msg.isSystem && !prevMsg.isSystem && prevMsg.senderId == msg.senderId
                GroupChatMessageBubble(
                    message = msg,
                    imageLoader = imageLoader,
                    compactTop = compactHeader,
                    highlighted = state.jumpHighlightId == msg.id,
                    voicePlayback = state.voicePlayback,
                    onVoicePlayPause = onVoicePlayPause,
                    onVoiceSeek = onVoiceSeek,
                    onOpenImage = { messageId: String, storageKey: String ->
                        onOpenImage(
                            DmImageViewerState(messageId, "pt:$storageKey", DmImageViewerSource.Plaintext(storageKey)),
                        )
                    },
                    onJumpToReply = onJumpToReply,
                    onReply = onMessageLongPress,
                    onToggleReaction = { emoji -> onToggleReaction(msg, emoji) },
                )
            }
        }
    }
}

/** Number of rows the lazy column emits before the first entry of state.items. */
private fun leadingRowCount(state: GroupChatUiState.Ready?): Int =
    (if (state?.olderLoading == true) 1 else 0) + (if (state?.olderError != null) 1 else 0)

fun onMessageTap(message: GroupChatMessageUiModel) {
}

fun onMessageTextChange(message: GroupChatMessageUiModel, text: String) {
}

fun onMessageLongPress(message: GroupChatMessageUiModel) {
}

fun onPrimaryAction() {
}

fun onForwardTargetPick(message: GroupChatMessageUiModel, target: ForwardTarget) {
}

fun onSearchQueryChange(query: String) {
}

fun onSearchSubmit() {
}

fun onSearchClose() {
}

fun onAttachmentKindPick(value: String) {
}

fun onAttachmentsPicked(value: String) {
}

fun onCaptionChange() {
}

fun onMessageSelect() {
}

fun onMessageReply() {
}

fun onMessageForward() {
}

fun onImageViewerChange(kind: GroupAttachmentKind) {
}

fun onImageViewerDismiss(kind: GroupAttachmentKind, list: List<*>) {
}

fun onImageViewerNext(value: String) {
}

fun onImageViewerPrevious(message: GroupChatMessageUiModel) {
}

fun onImageViewerShare(message: GroupChatMessageUiModel) {
}

fun onImageViewerSave(message: GroupChatMessageUiModel) {
}

fun onMenuToggle(viewerState: DmImageViewerState) {
}

fun onMenuDismiss() {
}

fun onMentionPick() {
}

fun onMentionDismiss() {
}

fun onEmojiPick() {
}

fun onEmojiDismiss() {
}

fun onScrollToBottom(value: Boolean) {
}

fun onScrollToTop(value: Boolean) {
}

fun onScrollChange() {
}

fun onLoadMore() {
}

fun onRefresh(value: Boolean) {
}

fun onSheetToggle() {
}

fun onSheetDismiss() {
}

fun onSheetConfirm() {
}

fun onSheetCancel() {
}

fun onVoiceStart() {
}

fun onVoiceStop() {
}

fun onVoiceChange(value: Float) {
}

fun onPollSubmit(text: String?, value: Long?) {
}

fun onPollOptionChange(text: String?, value: Float) {
}

/**
 * Setters of the screen's reply, edit and menu target states; null clears the slot.
 */
private fun setReplyTarget(state: MutableState<GroupChatMessageUiModel?>, model: GroupChatMessageUiModel?) {
    // Writes straight into the slot. It is a snapshot state write, so readers of the slot
    // recompose.
    state.value = model
}

private fun setEditTarget(state: MutableState<GroupChatMessageUiModel?>, model: GroupChatMessageUiModel?) {
    state.value = model
}

private fun setMenuTarget(state: MutableState<GroupChatMessageUiModel?>, model: GroupChatMessageUiModel?) {
    state.value = model
}

private fun currentReplyTarget(state: MutableState<GroupChatMessageUiModel?>): GroupChatMessageUiModel? {
    return state.value
}

private fun currentEditTarget(state: MutableState<GroupChatMessageUiModel?>): GroupChatMessageUiModel? {
    return state.value
}

private fun currentMenuTarget(state: MutableState<GroupChatMessageUiModel?>): GroupChatMessageUiModel? {
    return state.value
}

fun onReplyButtonClickAll(
    onClick: (GroupChatMessageUiModel, String) -> Unit,
    model: GroupChatMessageUiModel,
    text: String,
) {
    // Passes the model and text through unchanged to the given callback.
    onClick(model, text)
}

fun onMenuClearAll(state: MutableState<GroupChatMessageUiModel?>) {
    // Clears the slot through the reply setter, so any UI keyed on it closes.
    setReplyTarget(state, null)
}

fun onMessageActionReply(onClick: (GroupChatMessageUiModel) -> Unit, model: GroupChatMessageUiModel) {
    onClick(model)
}

fun onForwardPreviewCopy(clipboard: ClipboardManager, text: String) {
    // Puts ForwardEnvelope.plainPreview of the text on the clipboard rather than the raw text.
    clipboard.setText(AnnotatedString(ForwardEnvelope.plainPreview(text)))
}

fun onMessageActionModel(onClick: (GroupChatMessageUiModel) -> Unit, model: GroupChatMessageUiModel) {
    onClick(model)
}

fun onMessageActionEdit(model: GroupChatMessageUiModel, state: MutableState<GroupChatMessageUiModel?>) {
    // Stores the model as the edit target in the given slot.
    setEditTarget(state, model)
}

fun onMessageActionDelete(onDeleteMessage: (GroupChatMessageUiModel) -> Unit, model: GroupChatMessageUiModel) {
    onDeleteMessage(model)
}

fun onMessageActionSenderTap(onMessageSenderTap: (String) -> Unit, model: GroupChatMessageUiModel) {
    // Hands only the sender id on, not the whole message.
    onMessageSenderTap(model.senderId)
}

fun onMessageActionMenuClose(model: GroupChatMessageUiModel, state: MutableState<GroupChatMessageUiModel?>) {
    setMenuTarget(state, model)
}

fun onMenuClearReply(state: MutableState<GroupChatMessageUiModel?>) {
    // Clears the menu slot.
    setMenuTarget(state, null)
}

@Composable
fun replyMenuButton(
    onClick: (GroupChatMessageUiModel) -> Unit,
    model: GroupChatMessageUiModel,
    state: MutableState<GroupChatMessageUiModel?>,
) {
    // The click runs the callback and then clears the slot, in that order, through
    // onMenuClearFromButton.
    TextButton(
        onClick = {
            onMenuClearFromButton(onClick, model, state)
        },
    ) {
        Text("Reply")
    }
}

fun onMenuClearFromButton(
    onClick: (GroupChatMessageUiModel) -> Unit,
    model: GroupChatMessageUiModel,
    state: MutableState<GroupChatMessageUiModel?>,
) {
    // The callback runs first, while the slot still holds the model; it is cleared afterwards.
    onClick(model)
    setMenuTarget(state, null)
}

@Composable
fun dismissMenuButton(state: MutableState<GroupChatMessageUiModel?>) {
    // Closes the menu by clearing the slot without running any action.
    TextButton(
        onClick = {
            onMenuDismissFromButton(state)
        },
    ) {
        Text("Dismiss")
    }
}

fun onMenuDismissFromButton(state: MutableState<GroupChatMessageUiModel?>) {
    // Clears the menu slot.
    setMenuTarget(state, null)
}

fun onForwardTargetConfirm(
    onClick: (GroupChatMessageUiModel, ForwardTarget) -> Unit,
    model: GroupChatMessageUiModel,
    state: MutableState<GroupChatMessageUiModel?>,
    target: ForwardTarget,
) {
    // Forwards to the chosen target first, then clears the slot so the picker tied to it can
    // close.
    onClick(model, target)
    setEditTarget(state, null)
}

fun onForwardTargetDismiss(state: MutableState<GroupChatMessageUiModel?>) {
    // Dismissal clears the slot without forwarding anything.
    setEditTarget(state, null)
}

// Reports resume/pause of the lifecycle owner as a visibility change.
private fun DisposableEffectScope.onLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    onAppVisibleChange: (Boolean) -> Unit,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> onAppVisibleChange(true)
            Lifecycle.Event.ON_PAUSE -> onAppVisibleChange(false)
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        onAppVisibleChange(false)
    }
}

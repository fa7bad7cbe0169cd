package ru.lorrolia.app.feature.groupchat

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.ImageLoader
import kotlinx.coroutines.flow.distinctUntilChanged
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.feature.auth.components.AuthScreenBackground
import ru.lorrolia.app.feature.dm.DmImageViewerSource
import ru.lorrolia.app.feature.dm.DmImageViewerState
import ru.lorrolia.app.feature.dm.components.DmImageViewer
import ru.lorrolia.app.feature.messages.ForwardPickerDialog
import ru.lorrolia.app.feature.messages.ForwardTarget
import ru.lorrolia.app.feature.messages.MessageAction
import ru.lorrolia.app.feature.messages.MessageActionsSheet

@Composable
fun GroupChatScreen(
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
    onVoiceBubblePlayPause: (messageId: String, serverId: Long) -> Unit = { _, _ -> },
    onVoiceBubbleSeek: (messageId: String, seconds: Float) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // These sheet and dialog states use remember, not rememberSaveable, so a configuration change
    // closes any open sheet or dialog.
    var pickedMessage by remember { mutableStateOf<GroupChatMessageUiModel?>(null) }
    var forwardTarget by remember { mutableStateOf<GroupChatMessageUiModel?>(null) }
    var deleteTarget by remember { mutableStateOf<GroupChatMessageUiModel?>(null) }
    val clipboard = LocalClipboardManager.current
    // Null while loading or in error. Pin state, moderation rights, snackbars, scrolling and the
    // image viewer all depend on it.
    val ready = state as? GroupChatUiState.Ready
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
    val subtitle = ready?.subtitle

    pickedMessage?.let { msg ->
        val text = (msg.content as? GroupMessageContent.Text)?.text
        // Own messages can always be deleted; others only by the owner, admins and moderators.
        val canModerate = when (msg.direction) {
            is GroupMessageDirection.Outgoing -> true
            else -> ready?.meta?.isOwner == true ||
                ready?.meta?.role == "admin" ||
                ready?.meta?.role == "moderator"
        }
        val reactionsKey = "group-chats/${msg.chatId}/reactions-settings"
        val actions = buildList {
            add(MessageAction("Ответить") { onReplyToMessage(msg) })
            if (text != null) {
                add(
                    MessageAction("Копировать") {
                        clipboard.setText(AnnotatedString(text))
                    },
                )
            }
            if (canEditMessage(msg)) {
                add(MessageAction("Изменить") { onStartEdit(msg) })
            }
            // Offered only with rest, because the forward dialog is shown only under the same
            // condition.
            if (rest != null) {
                add(
                    MessageAction("Переслать") {
                        forwardTarget = msg
                    },
                )
            }
            // Compared against the chat's single pinned id. Outside Ready every message counts as
            // unpinned.
            val pinned = ready?.pinnedMessageId == msg.id
            add(
                MessageAction(if (pinned) "Открепить" else "Закрепить") {
                    onTogglePin(msg)
                },
            )
            // Own messages get no profile action.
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
                        // Deleting goes through the confirmation dialog instead of calling
                        // onDeleteMessage directly.
                        deleteTarget = msg
                    },
                )
            }
        }
        MessageActionsSheet(
            true,
            { emoji -> onToggleReaction(msg, emoji) },
            actions,
            { pickedMessage = null },
            rest,
            reactionsKey,
        )
    }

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

    if (rest != null) {
        forwardTarget?.let { msg ->
            ForwardPickerDialog(
                rest,
                { target ->
                    onForward(msg, target)
                    // Cleared after forwarding, so the dialog closes only once the target has been
                    // handed over.
                    forwardTarget = null
                },
                { forwardTarget = null },
            )
        }
    }

    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }

    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // If the lifecycle is already resumed, adding the observer still delivers ON_RESUME, so the
    // active signal also fires on first composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> onScreenActive(true)
                Lifecycle.Event.ON_PAUSE -> onScreenActive(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving composition while resumed would otherwise leave the screen reported as
            // active.
            onScreenActive(false)
        }
    }

    val items = ready?.items ?: emptyList()
    val snackMsg = ready?.snackMessage

    // showSnackbar suspends until the snackbar is dismissed, so the message is consumed only
    // afterwards. If a new message cancels this effect first, the old one is never consumed here.
    LaunchedEffect(snackMsg) {
        ready?.snackMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            onConsumeSnack()
        }
    }

    LaunchedEffect(ready?.pendingShareIntent) {
        ready?.pendingShareIntent?.let { intent ->
            onConsumeShareIntent()
            runCatching { context.startActivity(intent) }
        }
    }

    // Also keyed on items.size so a pending initial scroll runs again once items arrive. It
    // targets the last message rather than the last row, so trailing non-message rows stay below
    // it.
    LaunchedEffect(ready?.initialScrollPending, items.size) {
        if (ready?.initialScrollPending == true) {
            val anchor = items.indexOfLast { it is GroupChatListItem.Message }
            if (anchor >= 0) {
                listState.scrollToItem(anchor)
            }
            // Consumed even when the list has no message, so an empty list does not keep the flag
            // pending.
            onConsumeInitialScroll()
        }
    }

    LaunchedEffect(ready?.followBottom, items.size) {
        if (ready?.followBottom == true) {
            val last = items.indexOfLast { it is GroupChatListItem.Message }
            if (last >= 0) {
                val layout = listState.layoutInfo
                val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: -1
                // Only follow new messages when the user is already near the bottom.
                if (lastVisible >= last - 2) {
                    listState.animateScrollToItem(last)
                }
            }
            onConsumeFollowBottom()
        }
    }

    LaunchedEffect(ready?.scrollAnchorMessageId, ready?.scrollAnchorOffset) {
        // A null anchor returns without consuming. A missing id is consumed without scrolling.
        val anchorId = ready?.scrollAnchorMessageId ?: return@LaunchedEffect
        val index = items.indexOfFirst { it is GroupChatListItem.Message && it.message.id == anchorId }
        if (index >= 0) {
            listState.scrollToItem(index, ready.scrollAnchorOffset)
        }
        onConsumeScrollAnchor()
    }

    // Each time the list position changes while older history exists and no load is running, a
    // first visible index of 3 or less asks for older messages. The item at that index must be a
    // message, so a non-message row at the top waits until the user scrolls onto a message.
    // Restarting on items.size keeps the captured list current, and the olderLoading key stops the
    // collector during a load.
    LaunchedEffect(ready?.hasMoreOlder, ready?.olderLoading, items.size) {
        if (ready?.hasMoreOlder != true || ready.olderLoading) return@LaunchedEffect
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (firstIndex, firstOffset) ->
                if (firstIndex <= 3) {
                    val anchorId = (items.getOrNull(firstIndex) as? GroupChatListItem.Message)?.message?.id
                    if (anchorId != null) {
                        // The anchor is the first visible message and its scroll offset in pixels,
                        // taken at the moment of the request.
                        onLoadOlder(anchorId, firstOffset)
                    }
                }
            }
    }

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

        val viewer = ready?.imageViewer
        // The viewer exists only in the Ready state, since its busy and info fields come from it.
        if (ready != null && viewer != null) {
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

        // Placed at the bottom, above the navigation bar.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp),
        )
    }
}

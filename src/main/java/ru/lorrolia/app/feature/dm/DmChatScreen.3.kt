/*
 * Lays out the direct-message chat as one full-screen column: a header row, optional key-change,
 * safety-code, history-transfer and pinned-message bars, a weighted content area, and the composer
 * bar at the bottom. Data comes in only through DmChatUiState and the parameters, and every user
 * action goes out through a callback. The caller owns the safety-dialog flag and the
 * highlighted-message id as MutableState, and this function can write to them. Sticker-sheet
 * visibility is the only state remembered here. A null rest hides the safety-code button, the
 * key-change bar and the dialog, and accessDenied also hides the call button.
 */
package ru.lorrolia.app.feature.dm

import android.net.Uri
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import coil3.ImageLoader
import ru.lorrolia.app.LorroliaApplication
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.voice.VoicePlaybackUiState
import ru.lorrolia.app.feature.chat.ChatBackgroundLayer
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar
import ru.lorrolia.app.feature.dm.components.DmComposerBar
import ru.lorrolia.app.feature.e2ee.KeyChangedBar
import ru.lorrolia.app.feature.e2ee.SafetyCodeDialog
import ru.lorrolia.app.feature.messages.PinnedMessageBar
import ru.lorrolia.app.feature.messages.StickerGifSheet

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
    onOpenGallery: () -> Unit,
    onOpenCamera: () -> Unit,
    onAddImages: (List<Uri>) -> Unit,
    onAddVideo: (Uri) -> Unit,
    onAddFile: (Uri, String) -> Unit,
    onRemoveSelectedAttachment: (String) -> Unit,
    onSend: () -> Unit,
    onCancelReply: () -> Unit,
    onVoiceLockChange: (Boolean) -> Unit,
    onStartVoiceRecording: () -> Unit,
    onStopVoiceRecording: () -> Unit,
    onCancelVoiceRecording: () -> Unit,
    onSendVoicePreview: () -> Unit,
    onVoicePreviewPlayPause: () -> Unit,
    onCloseVoicePreview: () -> Unit,
    onVoicePreviewSeek: (Float) -> Unit,
    onBack: () -> Unit,
    onOpenPeerProfile: () -> Unit,
    onCall: (() -> Unit)?,
    onDismissPinned: () -> Unit,
    listState: LazyListState,
    onLoadOlder: () -> Unit,
    messages: List<*>,
    onReply: (String) -> Unit,
    onOpenMessageActions: (String) -> Unit,
    onRetrySend: (String) -> Unit,
    onReact: (String, String) -> Unit,
    onOpenMedia: (String, String) -> Unit,
    onPlayVoice: (String, String) -> Unit,
    onOpenLink: (String) -> Unit,
    onRetry: () -> Unit,
    highlightedMessageId: MutableState<String?>,
) {
    // Status-bar and navigation-bar padding sit on the outer column, so both the header and the
    // composer stay clear of the system bars; the keyboard inset is added only on the composer at
    // the bottom.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .testTag("dm_chat_screen"),
    ) {
        // The header has a fixed height of 56dp. zIndex 1 makes it draw above its sibling bars and
        // the list below it.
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
                    tint = LorroliaColors.textPrimary,
                )
            }
            // The avatar is clipped to a circle before clickable is applied, so its touch feedback
            // is round. The avatar and the title column both call onOpenPeerProfile.
            LorroliaDialogAvatar(
                kind = DialogKind.Direct,
                avatarKey = state.peer.avatarKey,
                loader = imageLoader,
                modifier = Modifier.clip(CircleShape).clickable(onClick = onOpenPeerProfile),
                size = 36.dp,
                null,
            )
            // weight(1f) gives the title column all the width left over after the fixed-size
            // icons, which pushes the shield and call buttons to the trailing edge. A long peer
            // title is cut to one line with an ellipsis.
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
                    color = LorroliaColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The typing label appears only while state.peerTyping is true, directly under the
                // title.
                if (state.peerTyping) {
                    Text(
                        text = "печатает…",
                        style = MaterialTheme.typography.labelMedium,
                        color = LorroliaColors.primaryBright,
                        modifier = Modifier.testTag("dm_typing_indicator"),
                    )
                }
            }
            // The shield button does not open anything itself. It only sets showSafetyCode to
            // true, and the dialog below reacts to that flag on the next recomposition.
            if (rest != null && !state.accessDenied) {
                IconButton(
                    onClick = { showSafetyCode.value = true },
                    modifier = Modifier.testTag("dm_safety_code"),
                ) {
                    Icon(
                        Icons.Outlined.Shield,
                        contentDescription = "Код сопоставления",
                        tint = LorroliaColors.primaryBright,
                    )
                }
            }
            // The call button needs a non-null onCall from the caller and a chat that is not
            // access-denied. If either condition fails, the header shows no call action at all.
            if (onCall != null && !state.accessDenied) {
                IconButton(onClick = onCall, modifier = Modifier.testTag("dm_chat_call")) {
                    Icon(Icons.Outlined.Call, contentDescription = "Позвонить", tint = LorroliaColors.primaryBright)
                }
            }
        }
        if (rest != null && !state.accessDenied) {
            // Acknowledging the key-change bar sets showSafetyCode to false, which also closes the
            // safety-code dialog if it is open.
            KeyChangedBar(rest = rest, peerId = state.peer.peerId, onAcknowledge = { showSafetyCode.value = false })
        }
        // The dialog depends only on the flag and a non-null rest; accessDenied is not checked
        // here. Dismissing it resets the shared flag.
        if (showSafetyCode.value && rest != null) {
            // The cast assumes the application context is an LorroliaApplication and throws
            // otherwise. A missing signed-in id is passed on as an empty string.
            val context = LocalContext.current.applicationContext as LorroliaApplication
            SafetyCodeDialog(
                rest = rest,
                selfId = context.signedInUserId.orEmpty(),
                peerId = state.peer.peerId,
                peerTitle = state.peer.title,
                onDismiss = { showSafetyCode.value = false },
            )
        }
        // The banner needs both the state flag and a non-null handler.
        // historyTransferBannerPartial selects the wording: true gives the still-unavailable text,
        // and false gives the encrypted-on-another-device text.
        if (state.showHistoryTransferBanner && onOpenHistoryTransfer != null) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("dm_history_transfer_banner"),
            ) {
                Text(
                    text =
                        if (state.historyTransferBannerPartial) {
                            "Часть истории всё ещё недоступна"
                        } else {
                            "Часть старой переписки зашифрована на другом устройстве."
                        },
                    style = MaterialTheme.typography.bodyMedium,
                    color = LorroliaColors.textSecondary,
                )
                TextButton(
                    onClick = onOpenHistoryTransfer,
                    modifier = Modifier.testTag("dm_history_transfer_open"),
                ) { Text("Завершить перенос") }
            }
        }
        // The pinned bar appears only when pinnedPreview is non-null. Its dismiss action is
        // forwarded to onDismissPinned.
        state.pinnedPreview?.let { preview ->
            PinnedMessageBar(
                text = preview,
                onClick = {},
                onDismiss = onDismissPinned,
            )
        }
        // weight(1f) makes this box fill the height left between the top bars and the composer.
        // The background layer is composed first with matchParentSize, so it sits under whichever
        // content branch follows.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            ChatBackgroundLayer(modifier = Modifier.matchParentSize())
            // The when branches are checked in order. If initialLoading is true while initialError
            // is also set, the spinner wins. An error wins over an empty history, and the list is
            // shown only when none of the earlier cases apply.
            when {
                state.initialLoading -> {
                    Box(
                        modifier = Modifier.fillMaxSize().testTag("dm_chat_initial_loading"),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = LorroliaColors.primaryBright) }
                }
                state.initialError != null -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp).testTag("dm_chat_initial_error"),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The error text sits above a retry button that calls onRetry.
                        Text(state.initialError, style = MaterialTheme.typography.bodyLarge, color = LorroliaColors.textSecondary)
                        TextButton(onClick = onRetry, modifier = Modifier.testTag("dm_chat_retry")) { Text("Повторить") }
                    }
                }
                // Emptiness is judged from state.messages, while the list builder below receives
                // the separate messages parameter.
                state.messages.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text(stringResource(R.string.dm_empty_history), style = MaterialTheme.typography.bodyLarge, color = LorroliaColors.textSecondary)
                    }
                }
                else -> {
                    // With reverseLayout false, item 0 is drawn at the top. listState comes from
                    // the caller, so scroll position and any scrolling done from outside survive
                    // recomposition of this function.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().testTag("dm_chat_message_list"),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        reverseLayout = false,
                    ) {
                        // buildMessageList adds the rows inside the LazyColumn scope. It receives
                        // onLoadOlder and the shared highlightedMessageId state object itself, not
                        // its current value.
                        buildMessageList(
                    state = state,
                    messages = messages,
                    onLoadOlder = onLoadOlder,
                    imageLoader = imageLoader,
                    onReply = onReply,
                    onOpenMessageActions = onOpenMessageActions,
                    onRetrySend = onRetrySend,
                    onReact = onReact,
                    onOpenMedia = onOpenMedia,
                    onPlayVoice = onPlayVoice,
                    onOpenLink = onOpenLink,
                    highlightedMessageId = highlightedMessageId,
                )
                    }
                }
            }
        }
        // The sticker-sheet flag is remembered locally, so it is lost when this composable leaves
        // composition.
        val stickerSheet = remember { mutableStateOf(false) }
        if (stickerSheet.value) {
            // Picking a sticker closes the sheet first and then forwards the sticker to
            // onSendSticker. Dismissing only closes the sheet.
            StickerGifSheet(
                onPick = { sticker ->
                    stickerSheet.value = false
                    onSendSticker(sticker)
                },
                    onDismiss = { stickerSheet.value = false },
            )
        }
        // canSend is true when the trimmed text is non-empty or at least one attachment is
        // selected. For example, text of three spaces with no attachments gives false, and the
        // same text with one image gives true.
        DmComposerBar(
            text = state.composerText,
            replyPreview = state.replyPreview,
            attachments = state.selectedAttachments,
            attachmentMenuOpen = state.attachmentMenuOpen,
            canSend = state.composerText.trim().isNotEmpty() || state.selectedAttachments.isNotEmpty(),
            sendBusyHint = state.sendBusyHint,
            imageLoader = imageLoader,
            voiceComposer = state.voiceComposer,
            voicePlaybackPlaying =
                (state.voicePlayback as? VoicePlaybackUiState.Ready)
                    ?.takeIf {
                        // voicePlaybackPlaying is true only when playback is Ready, its mediaId
                        // equals the local preview id, and playing is true. Playback of any other
                        // message counts as not playing.
                        it.mediaId == "preview:local"
                    }?.playing == true,
            voicePlaybackProgress =
                (state.voicePlayback as? VoicePlaybackUiState.Ready)
                    ?.takeIf {
                        // Progress is positionMs divided by durationMs, clamped to the range 0 to
                        // 1. For example, 1500 ms of 6000 ms gives 0.25, and a position past the
                        // end gives 1. The durationMs > 0 check prevents dividing by zero, and any
                        // case that fails yields 0f.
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
            voiceComposerIdle = state.voiceComposer is DmVoiceComposerPhase.Idle,
            onTextChange = onTextChange,
            // The sticker picker is not offered while a message is being edited.
            onOpenStickerPicker = if (state.editingMessageId == null) {
                { stickerSheet.value = true }
            } else {
                // While editingMessageId is set, the composer receives null instead of a handler
                // that opens the sticker sheet.
                null
            },
            onToggleAttachmentMenu = onToggleAttachmentMenu,
            onDismissAttachmentMenu = onDismissAttachmentMenu,
            onOpenGallery = onOpenGallery,
            onOpenCamera = onOpenCamera,
            onAddImages = onAddImages,
            onAddVideo = onAddVideo,
            onAddFile = onAddFile,
            onRemoveSelectedAttachment = onRemoveSelectedAttachment,
            onSend = onSend,
            onCancelReply = onCancelReply,
            onVoiceLockChange = onVoiceLockChange,
            onStartVoiceRecording = onStartVoiceRecording,
            onStopVoiceRecording = onStopVoiceRecording,
            onCancelVoiceRecording = onCancelVoiceRecording,
            onSendVoicePreview = onSendVoicePreview,
            onVoicePreviewPlayPause = onVoicePreviewPlayPause,
            onCloseVoicePreview = onCloseVoicePreview,
            onVoicePreviewSeek = onVoicePreviewSeek,
            modifier = Modifier.fillMaxWidth().imePadding(),
        )
    }
}

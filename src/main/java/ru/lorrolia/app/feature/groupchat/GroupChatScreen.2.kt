/*
 * Renders a group chat screen as one vertical stack. At the top is a header with a back button,
 * the group avatar and a tappable title block, followed by an optional pinned-message bar. Below
 * that, a message area changes with the UI state, and at the bottom sits either a lock notice or
 * the composer. Every user action is handed back through a callback, and the only state kept
 * locally is whether the sticker sheet is open. Voice preview progress and duration are computed
 * from the playback state here before they reach the composer bar.
 */
package ru.lorrolia.app.feature.groupchat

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.ImageLoader
import kotlin.ranges.coerceIn
import ru.lorrolia.app.R
import ru.lorrolia.app.core.design.LorroliaColors
import ru.lorrolia.app.feature.chat.ChatBackgroundLayer
import ru.lorrolia.app.feature.dialogs.DialogKind
import ru.lorrolia.app.feature.dialogs.LorroliaDialogAvatar
import ru.lorrolia.app.feature.groupchat.components.GroupChatComposerBar
import ru.lorrolia.app.feature.messages.MentionSuggestions
import ru.lorrolia.app.feature.messages.PinnedMessageBar
import ru.lorrolia.app.feature.messages.StickerGifSheet

/**
 * Draws the whole screen from the two state parameters. `ready` is used only for the pinned bar,
 * and `state` drives everything else. So the pinned bar follows whether `ready` is non-null, not
 * which branch `state` is in.
 */
@Composable
private fun GroupChatContent(
    ready: GroupChatUiState.Ready?,
    state: GroupChatUiState,
    onPickSticker: (String) -> Unit,
    mentionQuery: String?,
    mentionGroupId: String,
    onComposerChange: (String) -> Unit,
    imageLoader: ImageLoader,
    onSend: () -> Unit,
    onOpenAttachmentMenu: () -> Unit,
    onCloseAttachmentMenu: () -> Unit,
    onAttachmentMenuBack: () -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onOpenAttachment: (String) -> Unit,
    onMoveAttachment: (Int, Int) -> Unit,
    onMenuAction: (String) -> Unit,
    onMenuPhoto: () -> Unit,
    onMenuFiles: () -> Unit,
    onSendAsGroupChange: (Boolean) -> Unit,
    onVoiceRecord: () -> Unit,
    onVoiceStop: () -> Unit,
    onVoiceSend: () -> Unit,
    onVoicePlayPreview: () -> Unit,
    onVoiceDelete: () -> Unit,
    onVoiceRetry: () -> Unit,
    onVoiceSeek: (Float) -> Unit,
    onBack: () -> Unit,
    avatarUrl: String?,
    onOpenGroupInfo: () -> Unit,
    title: String,
    subtitle: String?,
    onOpenPinnedPreview: () -> Unit,
    listState: LazyListState,
    onLoadOlderMessages: () -> Unit,
    onVoicePlayPause: (String, String) -> Unit,
    onOpenImage: (String, String) -> Unit,
    onLongPressMessage: (String) -> Unit,
    onOpenReplyTarget: (String) -> Unit,
    onPollVote: (String, String) -> Unit,
    onJoin: () -> Unit,
    onRetry: () -> Unit,
    viewerTarget: MutableState<GroupMediaViewerTarget?>,
) {
    // The system-bar padding sits on the outer column, so the header and the composer both stay
    // clear of the status and navigation bars.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .testTag("gc_chat_screen"),
    ) {
        // The header has a fixed height of 56dp, so it keeps the same height whether or not the
        // subtitle is shown.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 4.dp)
                    .testTag("gc_chat_header"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("gc_chat_back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            LorroliaDialogAvatar(
                kind = DialogKind.Group,
                avatarUrl = avatarUrl,
                imageLoader = imageLoader,
                size = 36.dp,
                title = null,
            )
            // `weight(1f)` gives the text block all the width left after the back button and the
            // avatar, so a long title is cut with an ellipsis instead of pushing other content
            // out. Only this text block opens group info, not the avatar.
            Column(
                modifier =
                    Modifier
                        .padding(start = 10.dp, end = 12.dp)
                        .weight(1f)
                        .clickable(onClick = onOpenGroupInfo),
            ) {
                Text(
                    text = title,
                    color = LorroliaColors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                // An empty or whitespace-only subtitle hides the second line, and the title then
                // shows on its own.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        modifier = Modifier.testTag("gc_chat_subtitle"),
                        color = LorroliaColors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        // The pinned bar sits outside the message box, so it stays in place while the list
        // scrolls. It appears only when `ready` is non-null and has a pinned preview.
        ready?.pinnedPreview?.let { pinnedPreview ->
            PinnedMessageBar(pinnedPreview, {}, onOpenPinnedPreview)
        }
        // The weight lets the message area take all the height left over by the header, the pinned
        // bar and the composer. Because of this, the composer and the lock notice keep their
        // natural height, and the list shrinks when the keyboard pads the composer.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
        ) {
            // The background layer is drawn first, so each state branch below paints over it.
            // `matchParentSize` sizes it to the box without affecting how large the box is.
            ChatBackgroundLayer(Modifier.matchParentSize())
            when (state) {
                is GroupChatUiState.Loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize().testTag("gc_chat_initial_loading"),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = LorroliaColors.primaryBright)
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
                            color = LorroliaColors.textSecondary,
                        )
                        // The join and retry buttons are checked separately, so an error can show
                        // both, only one, or neither. With neither, only the message text is
                        // shown.
                        if (state.canJoin) {
                            Button(onClick = onJoin, modifier = Modifier.padding(top = 16.dp)) {
                                Text(stringResource(R.string.group_chat_join))
                            }
                        }
                        if (state.canRetry) {
                            TextButton(
                                onClick = onRetry,
                                modifier = Modifier.testTag("gc_chat_retry"),
                            ) {
                                Text(stringResource(R.string.group_chat_retry))
                            }
                        }
                    }
                }

                is GroupChatUiState.Ready -> {
                    // The list is built only when at least one item is a message. Items that
                    // contain no message entries at all fall through to the empty-history text.
                    // For example, a list holding only non-message items shows that text.
                    if (state.items.any { it is GroupChatListItem.Message }) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize().testTag("gc_chat_message_list"),
                            state = listState,
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            reverseLayout = false,
                        ) {
                            // Adds the rows inside the lazy list scope. It also receives
                            // `onLoadOlderMessages`, so loading earlier pages is started from
                            // within the item content, and it gets `viewerTarget` for opening
                            // media.
                            groupChatItems(
                                state,
                                onLoadOlderMessages,
                                imageLoader,
                                onVoicePlayPause,
                                onOpenImage,
                                onLongPressMessage,
                                onOpenReplyTarget,
                                onPollVote,
                                viewerTarget,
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
                                color = LorroliaColors.textSecondary,
                            )
                        }
                    }
                }
            }
        }
        // The input area exists only in the Ready state. Loading and Error show no composer and no
        // lock notice.
        if (state is GroupChatUiState.Ready) {
            // When the composer is locked, this notice replaces the whole composer. If no reason
            // is given, a fixed fallback text is shown.
            if (state.composerLocked) {
                // `imePadding` keeps the lock notice above the on-screen keyboard, the same way
                // the composer modifier does below.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .background(LorroliaColors.surfaceElevated.copy(alpha = 0.92f))
                            .imePadding()
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                            .testTag("gc_composer_locked"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = state.composerLockReason ?: "Отправка недоступна",
                        modifier =
                            Modifier
                                .background(LorroliaColors.glass, RoundedCornerShape(12.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = LorroliaColors.textSecondary,
                    )
                }
            } else {
                // `remember` keeps the sheet flag across recompositions. It is reset when this
                // branch leaves composition, for example when the composer becomes locked.
                var stickerSheetOpen by remember { mutableStateOf(false) }
                if (stickerSheetOpen) {
                    // The first lambda handles a pick: it closes the sheet and then forwards the
                    // token. The second closes the sheet without sending anything.
                    StickerGifSheet(
                        { token ->
                            stickerSheetOpen = false
                            onPickSticker(token)
                        },
                        { stickerSheetOpen = false },
                    )
                }
                // Suggestions show for any non-null query, including an empty one. They get the
                // current composer text and `onComposerChange`, so choosing a suggestion rewrites
                // the text through the same path as typing.
                if (mentionQuery != null) {
                    MentionSuggestions(mentionQuery, mentionGroupId, state.composerText, onComposerChange)
                }
                // Progress and duration come from the local voice preview while it is playing.
                val voicePlayback = state.voicePlayback
                // The fraction is computed only for local preview playback with a positive
                // duration, which avoids dividing by zero. For example, a position of 1500 with a
                // duration of 6000 gives 0.25. A position of 7000 against 6000 is clamped to 1.
                // Any other media id, or a duration of 0, gives 0.
                val voicePreviewProgress =
                    if (voicePlayback != null && voicePlayback.mediaId == "preview:local" && voicePlayback.durationMs > 0L) {
                        (voicePlayback.positionMs.toFloat() / voicePlayback.durationMs).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                // The safe cast gives null in every phase other than Preview, and the duration
                // fallback below then ends at 0.
                val previewPhase = state.voicePhase as? GroupVoiceComposerPhase.Preview
                // The live duration of the local preview playback is used first, then the Preview
                // phase duration, then 0. For example, playback of the local preview at 6000 gives
                // 6000. With no playback and a Preview of 4200, the result is 4200.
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
                // The arguments are positional, so they must follow the composer bar's parameter
                // order exactly. Many neighbouring callbacks share the type `() -> Unit`, so
                // swapping two of them would still compile but would wire the wrong action.
                // `imePadding` lifts the composer above the keyboard.
                GroupChatComposerBar(
                    state.composerText,
                    state.reply,
                    state.attachments,
                    state.attachmentMenuOpen,
                    state.sendEnabled,
                    state.sendBusy,
                    state.canAttachMedia,
                    state.canSendVoice,
                    imageLoader,
                    state.voicePhase,
                    state.voicePreviewPlaying,
                    voicePreviewProgress,
                    voiceDurationMs,
                    onComposerChange,
                    onOpenStickerSheet,
                    onSend,
                    onOpenAttachmentMenu,
                    onCloseAttachmentMenu,
                    onAttachmentMenuBack,
                    onRemoveAttachment,
                    onOpenAttachment,
                    onMoveAttachment,
                    onMenuAction,
                    onMenuPhoto,
                    onMenuFiles,
                    onSendAsGroupChange,
                    onVoiceRecord,
                    onVoiceStop,
                    onVoiceSend,
                    onVoicePlayPreview,
                    onVoiceDelete,
                    onVoiceRetry,
                    onVoiceSeek,
                    Modifier
                        .fillMaxWidth()
                        .imePadding(),
                )
            }
        }
    }
}

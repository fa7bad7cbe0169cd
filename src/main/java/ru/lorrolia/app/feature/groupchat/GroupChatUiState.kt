/*
 * Defines the group chat screen's UI states and picks the composer's right-hand button. The state
 * is Loading, Error or Ready, and Ready carries the message list, paging flags, composer, voice,
 * scroll and image viewer data. resolveGroupComposerRightAction maps the composer inputs to None,
 * Send or Mic.
 */
package ru.lorrolia.app.feature.groupchat

import android.content.Intent
import ru.lorrolia.app.data.groupchat.GroupChatMeta
import ru.lorrolia.app.feature.dm.DmImageInfoUi
import ru.lorrolia.app.feature.dm.DmImageViewerState

/**
 * The checks run in priority order and the first match wins. Blocked or busy sending gives None, a
 * voice preview or any content gives Send, and an idle or errored voice phase with voice allowed
 * gives Mic.
 */
fun resolveGroupComposerRightAction(
    text: String,
    attachments: List<GroupAttachmentUi>,
    voicePhase: GroupVoiceComposerPhase,
    canSend: Boolean,
    canVoice: Boolean,
    sendBusy: Boolean,
): GroupComposerRightAction {
    if (!canSend || sendBusy) {
        return GroupComposerRightAction.None
    }
    if (voicePhase is GroupVoiceComposerPhase.Preview) {
        return GroupComposerRightAction.Send
    }
    // Blank text counts as empty. Text of only spaces with no attachments falls through to the
    // voice checks, while "hi" gives Send even in the Idle phase.
    if (text.isNotBlank() || attachments.isNotEmpty()) {
        return GroupComposerRightAction.Send
    }
    if (canVoice && voicePhase is GroupVoiceComposerPhase.Idle) {
        return GroupComposerRightAction.Mic
    }
    if (canVoice && voicePhase is GroupVoiceComposerPhase.Error) {
        return GroupComposerRightAction.Mic
    }
    // Any other voice phase, or voice not allowed with nothing to send, shows no button.
    return GroupComposerRightAction.None
}

internal sealed interface GroupChatUiState {
    data class Loading(val title: String, val avatarKey: String?) : GroupChatUiState
    data class Error(
        val title: String,
        val avatarKey: String?,
        val message: String,
        val canRetry: Boolean,
        val canJoin: Boolean = false,
    ) : GroupChatUiState

    /**
     * Only pinnedMessageId, pinnedPreview, imageViewer, imageInfo, imageExportBusy and
     * pendingShareIntent have defaults, so every other field must be given on construction.
     */
    data class Ready(
        val title: String,
        val avatarKey: String?,
        val subtitle: String?,
        val meta: GroupChatMeta?,
        val items: List<GroupChatListItem>,
        val pinnedMessageId: String? = null,
        val pinnedPreview: String? = null,
        val hasMoreOlder: Boolean,
        val olderLoading: Boolean,
        val olderError: String?,
        val composerText: String,
        val reply: GroupReplyUi?,
        val attachments: List<GroupAttachmentUi>,
        val attachmentMenuOpen: Boolean,
        val sendBusy: Boolean,
        val sendEnabled: Boolean,
        val composerLocked: Boolean,
        val composerLockReason: String?,
        val canAttachMedia: Boolean,
        val canSendVoice: Boolean,
        val snackMessage: String?,
        val followBottom: Boolean,
        val initialScrollPending: Boolean,
        val scrollAnchorMessageId: String?,
        val scrollAnchorOffset: Int,
        val voicePhase: GroupVoiceComposerPhase,
        val voicePreviewPlaying: Boolean,
        val voicePlayback: GroupVoicePlaybackUi?,
        val removed: Boolean,
        val jumpHighlightId: String?,
        val imageViewer: DmImageViewerState? = null,
        val imageInfo: DmImageInfoUi? = null,
        val imageExportBusy: Boolean = false,
        val pendingShareIntent: Intent? = null,
    ) : GroupChatUiState
}

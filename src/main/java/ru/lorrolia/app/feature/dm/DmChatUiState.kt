/*
 * Holds one immutable snapshot of a direct-message chat screen as a single data class. It groups
 * the loaded messages and list rows, paging and error flags, scroll-anchor values, encrypted-media
 * and image-viewer state, the composer (text, reply, edit, pin, attachments, voice recording) and
 * voice playback. A changed screen is a new instance made with the data class copy function.
 */
package ru.lorrolia.app.feature.dm

import android.content.Intent
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState
import ru.lorrolia.app.data.voice.VoicePlaybackUiState

/**
 * Only peer has no default, so a state built from peer alone starts with initialLoading true,
 * empty message and list-item lists, no errors, an empty composer, and both voice fields Idle.
 */
data class DmChatUiState(
  val peer: DmPeerHeader,
  val accountId: String = "",
  val initialLoading: Boolean = true,
  val messages: List<DmMessageUiModel> = emptyList(),
  val listItems: List<DmChatListItem> = emptyList(),
  val hasMore: Boolean = false,
  val isLoadingOlder: Boolean = false,
  val initialError: String? = null,
  val accessDenied: Boolean = false,
  val olderError: String? = null,
  val initialScrollToken: Long? = null,
  val scrollAnchorMessageId: String? = null,
  val scrollAnchorOffset: Int = 0,
  val scrollAnchorToken: Long? = null,
  val showHistoryTransferBanner: Boolean = false,
  val historyTransferBannerPartial: Boolean = false,

  val e2eeMediaStates: Map<String, E2eeMediaLoadState> = emptyMap(),
  val imageViewer: DmImageViewerState? = null,
  val imageExportBusy: Boolean = false,
  val imageActionMessage: String? = null,
  val imageInfo: DmImageInfoUi? = null,
  val pendingShareIntent: Intent? = null,

  val composerText: String = "",

  val replyToMessageId: String? = null,

  val replyPreview: DmReplyUi? = null,

  val editingMessageId: String? = null,

  val pinnedMessageId: String? = null,

  val pinnedPreview: String? = null,

  val peerTyping: Boolean = false,

  val sendBusyHint: String? = null,
  val sendSnackMessage: String? = null,

  val followBottomToken: Long? = null,

  val attachmentMenuOpen: Boolean = false,

  val selectedAttachments: List<DmAttachmentUiModel> = emptyList(),

  val voiceComposer: DmVoiceComposerPhase = DmVoiceComposerPhase.Idle,

  val voicePlayback: VoicePlaybackUiState = VoicePlaybackUiState.Idle,
)

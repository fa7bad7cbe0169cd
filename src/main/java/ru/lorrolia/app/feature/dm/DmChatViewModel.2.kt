/*
 * Holds the direct-message chat screen state for one peer in a single StateFlow and turns
 * composer, attachment-menu and voice actions into state updates and coroutines on viewModelScope.
 * A voice send takes the staged recording from the recorder and updates state at once: the reply
 * is cleared, a busy hint is set and a new follow-bottom token is issued. It then hands a
 * one-attachment request to the media send repository inside a job tracked in sendJobs. Each such
 * job gets an AtomicBoolean cancel flag in mediaOpCancel under the same local id, and both entries
 * are removed in finally whatever the outcome.
 */
package ru.lorrolia.app.feature.dm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.lorrolia.app.data.dm.DmMediaSendRepository
import ru.lorrolia.app.data.dm.DmRepository
import ru.lorrolia.app.data.dm.DmSendModels
import ru.lorrolia.app.data.dm.DmSendRepository
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState
import ru.lorrolia.app.data.e2ee.media.E2eeMediaRepository
import ru.lorrolia.app.data.voice.VoicePlaybackController
import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase

class DmChatViewModel(
    private val peerId: String,
    private val myAccountId: String?,
    peerLabelFallback: String,
    meProfileLabelFallback: String?,
    private val repository: DmRepository,
    private val sendRepository: DmSendRepository?,
    private val mediaSendRepository: DmMediaSendRepository?,
    private val onOptimisticDialogPreview: ((peerId: String, previewText: String, latestEventId: String?) -> Unit)?,
    private val localOutboundStore: DmLocalOutboundStore?,
    /** Загрузка и расшифровка E2EE-аттачмента. */
    private val e2eeMediaRepository: E2eeMediaRepository?,
    private val voiceRecorder: VoiceRecorder?,
    private val voicePlayback: VoicePlaybackController?,
    ) : ViewModel() {
    /**
     * Starts in the loading state with the fallback peer and own-profile labels, and with
     * initialScrollTopFresh set.
     */
    private val _state =
            MutableStateFlow(
                    DmChatUiState(
                            peer =
                                    DmPeerIdentityUi(
                                            peerId = peerId,
                                            label = peerLabelFallback,
                                    ),
                            meProfileLabel = meProfileLabelFallback,
                            loading = true,
                            initialScrollTopFresh = true,
                    )
            )
    /**
     * Read-only view for the UI; every change in this class goes through _state.update.
     */
    val state: StateFlow<DmChatUiState> = _state

    /**
     * Running send jobs keyed by local message id; a voice send removes its entry in the job's
     * finally block.
     */
    private val sendJobs = HashMap<String, Job>()
    /**
     * Cancel flags handed into media send requests, keyed by the same local id as sendJobs and
     * removed together with it.
     */
    private val mediaOpCancel = ConcurrentHashMap<String, AtomicBoolean>()

    /** Монотонно растущий токен команды «прижать к низу»; каждая новая команда берёт следующее значение. */
    private var followBottomTokenSeq: Long = 0L

    private var loadOlderJob: Job? = null

    /**
     * Moves the recorder from recording to its preview phase inside a coroutine.
     */
    fun onVoiceLockedStop() { viewModelScope.launch { voiceRecorder?.stopToPreview() } }

    fun onVoicePreviewPlayPause() {
        // Does nothing unless the recorder is in the Preview phase; playback uses the key
        // "preview:local", which onVoicePreviewSeek must pass too.
        val ph = voiceRecorder?.phase?.value as? VoiceRecorderPhase.Preview ?: return
        voicePlayback?.playFile("preview:local", ph.file, ph.durationMs)
    }
    fun onVoicePreviewSeek(fraction: Float) { voicePlayback?.seekFraction("preview:local", fraction) }
    /**
     * Playback is stopped first, then the preview is discarded.
     */
    fun onVoicePreviewDelete() { voicePlayback?.stop(); voiceRecorder?.discardPreview() }
    fun onVoicePreviewSend() { enqueueVoiceSend() }

    /**
     * If the media is already a ReadyFile it plays at once. If it is ReadyBytes, only
     * ensureE2eeMedia is called and nothing plays in this call. In any other case loading is
     * requested and polled below. A null durationMs is passed to the player as 0.
     */
    fun onVoiceBubblePlayPause(mediaId: String, durationMs: Long?) {
        val pb = voicePlayback ?: return
        val media = e2eeMediaRepository ?: return
        when (val s = _state.value.e2eeMediaStates[mediaId]) {
            is E2eeMediaLoadState.ReadyFile -> { pb.playFile(mediaId, File(s.absolutePath), durationMs ?: 0L); return }
            is E2eeMediaLoadState.ReadyBytes -> { ensureE2eeMedia(mediaId); return }
            else -> {}
        }
        ensureE2eeMedia(mediaId)
        // Ждём, пока медиа станет файлом: до 40 проверок с шагом 100 мс.
        viewModelScope.launch {
            // 40 checks × 100 ms is about 4 seconds; if no ReadyFile or error state shows up by
            // then, the loop ends without playing. ReadyBytes and loading states keep the loop
            // waiting.
            repeat(40) {
                delay(100)
                // Prefers the UI state's entry and falls back to the repository snapshot while the
                // UI map has no entry for this id.
                val next = _state.value.e2eeMediaStates[mediaId] ?: media.snapshotStates()[mediaId]
                when (next) {
                    is E2eeMediaLoadState.ReadyFile -> {
                        pb.playFile(mediaId, File(next.absolutePath), durationMs ?: 0L); return@launch
                    }
                    is E2eeMediaLoadState.CryptoError,
                    is E2eeMediaLoadState.NetworkError,
                    is E2eeMediaLoadState.Missing,
                    is E2eeMediaLoadState.Unsupported,
                    is E2eeMediaLoadState.AuthError -> return@launch
                    else -> Unit
                }
            }
        }
    }

    fun onVoiceBubbleSeek(mediaId: String, fraction: Float) {
        voicePlayback?.seekFraction(mediaId, fraction)
    }

    private fun enqueueVoiceSend() {
        // A missing media or send repository shows a snack message; a missing recorder or no
        // staged preview returns silently.
        val preparer = mediaSendRepository ?: run {
            _state.update { it.copy(sendSnackMessage = "Отправка голосовых сейчас недоступна") }
            return
        }
        val session = sendRepository ?: run {
            _state.update { it.copy(sendSnackMessage = "Отправка сейчас недоступна") }
            return
        }
        val recorder = voiceRecorder ?: return
        val staged = recorder.takePreviewForSend() ?: return
        // Reply data is read here because the update below clears it, so the request still carries
        // the reply.
        val replyId = _state.value.replyToMessageId
        val replyPrev = _state.value.replyPreview
        val localId = DmSendModels.newLocalId()
        if (sendJobs[localId]?.isActive == true) return
        val cancel = AtomicBoolean(false); mediaOpCancel[localId] = cancel
        voicePlayback?.stop()
        // Gives a value the UI has not seen yet, for example 4 becomes 5, so the state holds a new
        // bottom-follow command.
        followBottomTokenSeq += 1
        _state.update { it.copy(replyToMessageId = null, replyPreview = null, sendBusyHint = "Подготовка…", sendSnackMessage = null, followBottomToken = followBottomTokenSeq, attachmentMenuOpen = false, voiceComposer = DmVoiceComposerPhase.Idle) }
        stopOutgoingTyping()
        // The dialog list gets a placeholder preview before the upload finishes, with no latest
        // event id yet.
        onOptimisticDialogPreview?.invoke(_state.value.peer.peerId, "Голосовое сообщение", null)
        sendJobs[localId] = viewModelScope.launch {
            try {
                preparer.send(
                    session,
                    DmMediaSendRequest(
                        peerId = _state.value.peer.peerId,
                        messageLocalId = localId,
                        replyToMessageId = replyId,
                        replyPreview = replyPrev,
                        cancel = cancel,
                        attachments = listOf(
                            DmMediaAttachmentSpec.Voice(
                                localId = localId,
                                sourceUri = null,
                                existingFile = staged.file,
                                mimeType = staged.mime,
                                durationMs = staged.durationMs,
                                waveformPeaks = staged.peaks,
                                filename = staged.filename,
                            )
                        ),
                        caption = null,
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not reported as a failed send.
                throw e
            } catch (e: Exception) {
                // On failure, the local message is marked failed and the same text is shown as a
                // snack.
                val text = "Не удалось отправить голосовое: ${e.message}"
                markMessageFailed(localId, text)
                _state.update { it.copy(sendSnackMessage = text) }
            } finally { sendJobs.remove(localId); mediaOpCancel.remove(localId) }
        }
    }


    /**
     * Passes force = true to loadInitial.
     */
    fun retryInitial() {
        loadInitial(force = true)
    }

    fun retryOlder() {
        // The old error is cleared before loadOlder runs.
        _state.update { it.copy(olderError = null) }
        loadOlder()
    }

    fun onComposerTextChange(text: String) {
        // The stored text is capped at 2000 characters, while the typing signal looks at whether
        // the incoming text is non-blank.
        _state.update { it.copy(composerText = text.take(2000)) }
        updateOutgoingTyping(hasText = text.isNotBlank())
    }

    fun sendMessage() {
        // Precedence: an active edit is submitted first, then selected attachments are sent, and
        // only then plain text. If normalizeOutgoingText returns null, nothing is sent.
        if (_state.value.editingMessageId != null) { submitEdit(); return }
        if (_state.value.selectedAttachments.isNotEmpty()) { enqueueMediaSend(); return }
        val text = DmSendModels.normalizeOutgoingText(_state.value.composerText) ?: return
        val localId = DmSendModels.newLocalId()
        val replyId = _state.value.replyToMessageId
        val replyPrev = _state.value.replyPreview
        enqueueSend(localId, text, replyId, replyPrev, clearComposer = true)
    }

    /**
     * Ignored while editing; sends with no reply and leaves the composer text as it is.
     */
    fun sendToken(token: String) {
        if (_state.value.editingMessageId != null) return
        val localId = DmSendModels.newLocalId()
        enqueueSend(localId, token, null, null, clearComposer = false)
    }

    fun toggleAttachmentMenu() {
        // The menu can only be toggled while the voice composer is Idle.
        if (_state.value.voiceComposer is DmVoiceComposerPhase.Idle) {
            _state.update { it.copy(attachmentMenuOpen = !it.attachmentMenuOpen) }
        }
    }

    fun dismissAttachmentMenu() {
        // Writes to the state only when the menu is open.
        if (_state.value.attachmentMenuOpen) {
            _state.update { it.copy(attachmentMenuOpen = false) }
        }
    }

    /**
     * Closes the attachment menu.
     */
    fun onAttachmentMenuKindSelected(kind: DmAttachmentKind) {
        _state.update {
            it.copy(
                attachmentMenuOpen = false,
            )
        }
    }
}

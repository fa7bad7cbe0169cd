/*
 * Drives a one-to-one chat screen by loading and paging message history through the repository. It
 * keeps every visible change in one immutable UI state flow and merges in realtime events, send
 * acknowledgements and E2EE media states as they arrive. Outgoing text, attachments and voice
 * notes first appear as pending rows under a local id; each is later replaced by the server's
 * canonical row or marked failed. Raw DTOs are kept next to the UI rows so undecryptable messages
 * can be re-mapped when keys change. Optional collaborators that are null turn their features into
 * early returns or a snack message.
 */
package ru.lorrolia.app.feature.dm

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.dm.DmAttachmentMetadata
import ru.lorrolia.app.data.dm.DmHistoryResult
import ru.lorrolia.app.data.dm.DmMediaSendRepository
import ru.lorrolia.app.data.dm.DmMessageDto
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.dm.DmReplyResolver
import ru.lorrolia.app.data.dm.DmRepository
import ru.lorrolia.app.data.dm.DmSendModels
import ru.lorrolia.app.data.dm.DmSendPrepareResult
import ru.lorrolia.app.data.dm.DmSendRepository
import ru.lorrolia.app.data.dm.previewText
import ru.lorrolia.app.data.e2ee.E2eeRepository
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState
import ru.lorrolia.app.data.e2ee.media.E2eeMediaRepository
import ru.lorrolia.app.data.realtime.ChatReceiptEvent
import ru.lorrolia.app.data.realtime.DmActiveChatTracker
import ru.lorrolia.app.data.realtime.DmSendAckResult
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.MessageReactionEvent
import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult
import ru.lorrolia.app.data.voice.VoicePlaybackController
import ru.lorrolia.app.data.voice.VoicePreviewPayload
import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase
import ru.lorrolia.app.data.voice.VoiceRecordingTempStore
import ru.lorrolia.app.feature.messages.ForwardEnvelope
import ru.lorrolia.app.feature.messages.ForwardTarget
import ru.lorrolia.app.feature.messages.MessageReactionUi
import ru.lorrolia.app.feature.messages.MessageReactions
import ru.lorrolia.app.feature.messages.PinnedEntries

/**
 * A null sender, media repository, realtime client, recorder or REST client makes the matching
 * actions return early or show a snack message. The peer id and current user id are normalized
 * once, for the header and the account id in the state.
 */
internal class DmChatViewModel(
    private val peerId: String,
    internal val currentUserId: String,
    private val peerTitle: String,
    /** Ключ аватара собеседника; пустой считается отсутствующим. */
    private val peerAvatarKey: String?,
    internal val repository: DmRepository,
    private val e2eeRepository: E2eeRepository?,
    /** Вызывается, когда сессия больше недействительна. */
    internal val onSessionInvalid: () -> Unit,
    /** E2EE-медиа; `null` — без медиа-пути. */
    private val e2eeMediaRepository: E2eeMediaRepository? = null,
    /** Экспорт расшифрованной картинки. */
    private val imageExportHelper: DmImageExportHelper? = null,
    /** Отправка текстовых сообщений; `null` — режим только для чтения. */
    internal val sendRepository: DmSendRepository? = null,
    /** Отправка вложений; `null` — без отправки медиа. */
    private val mediaSendRepository: DmMediaSendRepository? = null,
    /** Источник байтов `content://` для вложений композера. */
    private val contentResolver: ContentResolver? = null,
    /** Уровень аккаунта для гейта медиа в композере. */
    internal val accountLevel: String? = null,
    /** Флаг премиума аккаунта. */
    internal val accountPremium: Boolean = false,
    /** Канал событий реалтайма; `null` — чистый REST-режим. */
    private val realtime: LorroliaRealtimeClient? = null,
    /** Регистрация открытого диалога. */
    private val activeChatTracker: DmActiveChatTracker? = null,
    /** Локальное превью списка диалогов для собственного отправленного сообщения. */
    private val onOptimisticDialogPreview: ((peerId: String, previewText: String, createdAtIso: String?) -> Unit)? = null,
    internal val voiceRecorder: VoiceRecorder? = null,
    private val voicePlayback: VoicePlaybackController? = null,
    internal val voiceTempStore: VoiceRecordingTempStore? = null,
    internal val rest: LorroliaRest? = null,
) : ViewModel() {

    // Шапка строится из переданных заголовка и аватара; пустой заголовок заменяется id собеседника.
    internal val _state = MutableStateFlow(
        DmChatUiState(
            peer = DmPeerHeader(
                peerId = DmMessageMapper.normalizeId(peerId),
                title = peerTitle.trim().ifEmpty { DmMessageMapper.normalizeId(peerId) },
                avatarKey = peerAvatarKey?.trim()?.takeIf { it.isNotEmpty() },
            ),
            accountId = DmMessageMapper.normalizeId(currentUserId),
        ),
    )
    /**
     * Read-only view of the state. All writes go through _state.update, so each change is applied
     * to the latest value even when several coroutines update at once.
     */
    val state: StateFlow<DmChatUiState> = _state.asStateFlow()

    /**
     * True while the chat is on screen; only onScreenActive writes it. Read receipts are sent only
     * while it is set.
     */
    private var screenActive: Boolean = false
    /**
     * Makes loadInitial run once unless forced. It stays true after the first call even if that
     * load fails, so later reloads must pass force.
     */
    private var initialStarted: Boolean = false

    /** Исходные сообщения по id. */
    private val rawById = LinkedHashMap<String, DmMessageDto>()

    /**
     * The running page-older request; loadOlder will not start another while this one is active.
     */
    private var olderJob: Job? = null
    /** Счётчик токенов прокрутки к низу. */
    private var followBottomTokenSeq: Long = 0L
    /** Счётчик токенов прокрутки к сообщению. */
    private var scrollTokenSeq: Long = 0L
    /**
     * Id of the last incoming message a read event was sent for, so emitReadForLatestIncoming does
     * not send the same boundary twice.
     */
    private var lastReadBoundary: String? = null

    /** Фоновые задачи медиа по id сообщения. */
    private val mediaJobs = HashMap<String, Job>()

    /** Задачи отправки по локальному ключу сообщения. */
    internal val sendJobs = HashMap<String, Job>()

    /** Флаги кооперативной отмены операций с медиа по ключу сообщения. */
    internal val mediaOpCancel = ConcurrentHashMap<String, AtomicBoolean>()

    /** Время последней публикации прогресса. */
    internal var lastProgressEmitAt: Long = 0L

    // ---- Реалтайм ----

    internal var peerTypingTtlJob: Job? = null
    /**
     * Pending 300 ms wait before the first typing_start of a burst; each keystroke replaces it
     * until a start has been sent.
     */
    private var typingDebounceJob: Job? = null
    /**
     * Calls stopOutgoingTyping after 3 seconds without a keystroke; every keystroke restarts it.
     */
    private var typingAutoStopJob: Job? = null
    /** Отправлен ли `typing_start` собеседнику. */
    private var typingStartSent: Boolean = false
    /** Время последнего `typing_start` для throttle. */
    private var lastTypingStartAt: Long = 0L

    /**
     * The media repository is bound to the account before any history or media load begins. After
     * that, history loading, realtime collection and voice collection start in viewModelScope.
     */
    init {
        e2eeMediaRepository?.setAccount(currentUserId)
        loadInitial()
        collectRealtime()
        collectVoice()
        // The first value of the revision flow is dropped, so only later identity changes force a
        // reload. A forced reload clears the list and the raw DTOs before reading history again.
        e2eeRepository?.historicalIdentityRevision?.let { revision ->
            viewModelScope.launch {
                // Смена исторической идентичности E2EE — перечитываем историю.
                revision.drop(1).collect { loadInitial(force = true) }
            }
        }
    }

    /**
     * Returns before starting anything when there is no recorder, so playback state is not
     * collected either, even when a playback controller exists.
     */
    private fun collectVoice() {
        val recorder = voiceRecorder ?: return
        viewModelScope.launch {
            // Each recorder flow below triggers a full rebuild of the composer phase. The composer
            // phase combines the recorder phase with the elapsed time, live levels and cancel hint
            // as they are at that moment.
            recorder.phase.collect { ph ->
                publishVoiceComposer(ph)
            }
        }
        viewModelScope.launch {
            recorder.elapsedMs.collect {
                publishVoiceComposer(recorder.phase.value)
            }
        }
        viewModelScope.launch {
            recorder.liveLevels.collect {
                publishVoiceComposer(recorder.phase.value)
            }
        }
        viewModelScope.launch {
            recorder.cancelHint.collect {
                publishVoiceComposer(recorder.phase.value)
            }
        }
        voicePlayback?.let { pb ->
            viewModelScope.launch {
                // Playback state is copied into the UI state unchanged, so the voice bubbles and
                // the preview can show progress for whichever id is playing.
                pb.state.collect { vps ->
                    _state.update { it.copy(voicePlayback = vps) }
                }
            }
        }
    }

    /**
     * Reads the other three recorder values directly instead of taking them as arguments.
     * Whichever collector calls it, the composer then shows the latest value of all four.
     */
    internal fun publishVoiceComposer(ph: VoiceRecorderPhase) {
        val rec = voiceRecorder ?: return
        _state.update {
            it.copy(
                voiceComposer = ph.toComposerPhase(
                    rec.elapsedMs.value,
                    rec.liveLevels.value,
                    rec.cancelHint.value,
                ),
            )
        }
    }

    /** Результат запроса доступа к микрофону. */
    fun onVoicePermissionResult(granted: Boolean) {
        // A grant only clears a leftover snack message; recording is started separately by
        // onVoiceRecordStart.
        if (granted) {
            _state.update { it.copy(sendSnackMessage = null) }
            return
        }
        _state.update {
            it.copy(
                sendSnackMessage = "Нет доступа к микрофону",
                voiceComposer = DmVoiceComposerPhase.Error("Нет доступа к микрофону"),
            )
        }
        // After 1.8 seconds the error phase goes back to Idle, but only if it is still an error. A
        // phase republished by collectVoice in the meantime is left alone.
        viewModelScope.launch {
            delay(1800)
            if (_state.value.voiceComposer is DmVoiceComposerPhase.Error) {
                _state.update { it.copy(voiceComposer = DmVoiceComposerPhase.Idle) }
            }
        }
    }

    fun onVoiceRecordStart() {
        val recorder = voiceRecorder ?: return
        // A voice note cannot be combined with selected attachments or typed text; the gesture is
        // ignored while either is present.
        if (_state.value.selectedAttachments.isNotEmpty()) return
        if (_state.value.composerText.isNotBlank()) return
        stopOutgoingTyping()
        viewModelScope.launch {
            // An earlier unsent preview is dropped first: playback is stopped, then its temp file
            // is deleted, and only then does a new recording start.
            val pending = recorder.phase.value as? VoiceRecorderPhase.Preview
            voicePlayback?.stop()
            if (pending != null && voiceTempStore != null) voiceTempStore.deleteQuietly(pending.file)
            startVoiceRecording(recorder)
        }
    }

    /** Фиксирует запись и снимает подсказку отмены. */
    fun onVoiceRecordLock() {
        voiceRecorder ?: return
        voiceRecorder.isLocked = true
        voiceRecorder.setCancelHint(false)
    }

    fun onVoiceCancelHint(hint: Boolean) {
        voiceRecorder?.setCancelHint(hint)
    }

    /** Отпустили кнопку записи — останавливаем запись в превью. */
    fun onVoiceRecordRelease() {
        // stopToPreview runs in a coroutine, so this call returns at once. The resulting Preview
        // phase reaches the UI through the phase collector.
        viewModelScope.launch {
            voiceRecorder?.stopToPreview()
        }
    }

    /**
     * Cancelling also stops playback, which may still be playing an earlier preview.
     */
    fun onVoiceRecordCancel() {
        viewModelScope.launch {
            voiceRecorder?.cancel()
            voicePlayback?.stop()
        }
    }


    /**
     * Same effect as releasing the record button, for a recording that was locked and is stopped
     * from its own control.
     */
    fun onVoiceLockedStop() { viewModelScope.launch { voiceRecorder?.stopToPreview() } }

    fun onVoicePreviewPlayPause() {
        // Ignored unless a preview exists. The fixed id preview:local ties play, pause and seek of
        // the preview together in the playback controller.
        val ph = voiceRecorder?.phase?.value as? VoiceRecorderPhase.Preview ?: return
        voicePlayback?.playFile("preview:local", ph.file, ph.durationMs)
    }
    fun onVoicePreviewSeek(fraction: Float) { voicePlayback?.seekFraction("preview:local", fraction) }
    /**
     * Playback is stopped before the preview is discarded, the same order used when a new
     * recording replaces a preview.
     */
    fun onVoicePreviewDelete() { voicePlayback?.stop(); voiceRecorder?.discardPreview() }
    fun onVoicePreviewSend() { enqueueVoiceSend() }

    /**
     * Plays an encrypted voice note. A note already on disk plays at once; otherwise loading is
     * requested and a short poll waits for the note to become a file.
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
            // Polls for about 4 seconds (40 × 100 ms). The repository snapshot is consulted when
            // the state map has no entry yet. Any error state ends the poll without playing, and
            // if no file appears within the 40 rounds nothing plays.
            repeat(40) {
                delay(100)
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

    /**
     * Sends the recorded preview. It checks the collaborators, takes the preview from the recorder
     * and clears the reply and composer state. It then runs the upload in a job tracked under a
     * fresh local id with its own cancel flag.
     */
    private fun enqueueVoiceSend() {
        val preparer = mediaSendRepository ?: run {
            _state.update { it.copy(sendSnackMessage = "Отправка голосовых сейчас недоступна") }
            return
        }
        val session = sendRepository ?: run {
            _state.update { it.copy(sendSnackMessage = "Отправка сейчас недоступна") }
            return
        }
        val recorder = voiceRecorder ?: return
        // A null preview ends the call before any state has changed.
        val staged = recorder.takePreviewForSend() ?: return
        val replyId = _state.value.replyToMessageId
        val replyPrev = _state.value.replyPreview
        val localId = DmSendModels.newLocalId()
        if (sendJobs[localId]?.isActive == true) return
        val cancel = AtomicBoolean(false); mediaOpCancel[localId] = cancel
        voicePlayback?.stop()
        // Raising the counter and publishing it as followBottomToken asks the list to scroll to
        // the bottom once; consumeFollowBottom clears the request.
        followBottomTokenSeq += 1
        _state.update { it.copy(replyToMessageId = null, replyPreview = null, sendBusyHint = "Подготовка…", sendSnackMessage = null, followBottomToken = followBottomTokenSeq, attachmentMenuOpen = false, voiceComposer = DmVoiceComposerPhase.Idle) }
        stopOutgoingTyping()
        // createdAtIso is null here, while text sends pass the local creation time of the pending
        // row.
        onOptimisticDialogPreview?.invoke(_state.value.peer.peerId, "Голосовое сообщение", null)
        sendJobs[localId] = viewModelScope.launch {
            try {
                enqueueVoiceSendBody(
                    localId = localId,
                    payload = staged,
                    mediaRepo = preparer,
                    replyId = replyId,
                    cancel = cancel,
                    replyPreview = replyPrev,
                    sender = session,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that scope cancellation is not reported as a failed
                // send. Other exceptions mark the row failed as not retryable and show the error.
                // The finally block removes the job and the cancel flag in every case.
                throw e
            } catch (e: Exception) {
                val text = "Не удалось отправить голосовое: ${e.message}"
                failLocalSend(localId, retryable = false, error = text)
                _state.update { it.copy(sendSnackMessage = text) }
            } finally { sendJobs.remove(localId); mediaOpCancel.remove(localId) }
        }
    }


    /**
     * Forcing bypasses initialStarted, so the whole history is cleared and fetched again.
     */
    fun retryInitial() {
        loadInitial(force = true)
    }

    /**
     * The old error is cleared first; loadOlder then applies its own guards before fetching.
     */
    fun retryOlder() {
        _state.update { it.copy(olderError = null) }
        loadOlder()
    }

    /**
     * Text beyond MAX_TEXT_LENGTH is cut off. The typing indicator follows whether the typed text
     * is blank.
     */
    fun onComposerTextChange(text: String) {
        _state.update { it.copy(composerText = text.take(DmSendModels.MAX_TEXT_LENGTH)) }
        updateOutgoingTyping(hasText = text.isNotBlank())
    }

    /**
     * One send action serves three modes, in priority order: an open edit is saved, selected
     * attachments are sent with the text as caption, and otherwise the text is sent. When
     * normalizeOutgoingText returns null, nothing is sent.
     */
    fun sendMessage() {
        if (_state.value.editingMessageId != null) { submitEdit(); return }
        if (_state.value.selectedAttachments.isNotEmpty()) { enqueueMediaSend(); return }
        val text = DmSendModels.normalizeOutgoingText(_state.value.composerText) ?: return
        val localId = DmSendModels.newLocalId()
        val replyId = _state.value.replyToMessageId
        val replyPrev = _state.value.replyPreview
        enqueueSend(localId, text, replyId, replyPrev, clearComposer = true)
    }

    /**
     * Sends a fixed token as a standalone message, with no reply and without touching the
     * composer; it is ignored while an edit is open.
     */
    fun sendToken(token: String) {
        if (_state.value.editingMessageId != null) return
        val localId = DmSendModels.newLocalId()
        enqueueSend(localId, token, null, null, clearComposer = false)
    }

    /**
     * Shows the message at once as a pending local row, then sends it in a job kept in [sendJobs]
     * under its local id. A retry reuses the local id, so the failed row is replaced, not doubled.
     */
    private fun enqueueSend(
        localId: String,
        text: String,
        replyToMessageId: String?,
        replyPreview: DmReplyUi?,
        clearComposer: Boolean,
    ) {
        val sender = sendRepository ?: run {
            _state.update { it.copy(sendSnackMessage = "Отправка сейчас недоступна") }
            return
        }
        // A job still running under the same local id means this row is already being sent, so a
        // second retry does nothing.
        if (sendJobs[localId]?.isActive == true) return
        val now = Instant.now()
        // The pending row carries the local id both as id and as localTempId; failLocalSend,
        // reconcileSendAck and retryFailedMessage find it this way.
        val pending = DmMessageUiModel(
            id = localId,
            direction = DmMessageDirection.Outgoing,
            createdAtIso = now.toString(),
            createdAtMillis = now.toEpochMilli(),
            timeText = now.atZone(ZoneId.systemDefault()).format(TIME_FORMAT),
            edited = false,
            deliveryState = DmDeliveryState.Pending,
            reply = replyPreview,
            replyToMessageId = replyToMessageId,
            content = DmMessageContent.Text(text),
            senderId = DmMessageMapper.normalizeId(currentUserId),
            localTempId = localId,
        )
        followBottomTokenSeq += 1
        _state.update { st ->
            val msgs = withResolvedReplies(
                st.messages.filterNot { it.id == localId || it.localTempId == localId } + pending,
            )
            st.copy(
                messages = msgs,
                listItems = DmMessageMapper.buildListItems(msgs),
                followBottomToken = followBottomTokenSeq,
                composerText = if (clearComposer) "" else st.composerText,
                replyToMessageId = if (clearComposer) null else st.replyToMessageId,
                replyPreview = if (clearComposer) null else st.replyPreview,
            )
        }
        if (clearComposer) stopOutgoingTyping()
        onOptimisticDialogPreview?.invoke(_state.value.peer.peerId, ForwardEnvelope.plainPreview(text), now.toString())
        // Hands the send to the suspending enqueueSend overload. The job handle is stored so a
        // second call with the same id can see that it is still active.
        sendJobs[localId] = viewModelScope.launch { enqueueSend(sender, text, replyToMessageId, localId) }
    }

    /** Sends the selected attachments with the composer text as caption. */
    private fun enqueueMediaSend() {
        val mediaRepo = mediaSendRepository ?: run {
            _state.update { it.copy(sendSnackMessage = "Отправка вложений сейчас недоступна") }
            return
        }
        val sender = sendRepository ?: run {
            _state.update { it.copy(sendSnackMessage = "Отправка сейчас недоступна") }
            return
        }
        val st = _state.value
        // The selection is captured before the state is cleared, so the job works on exactly the
        // attachments shown at send time.
        val snapshot = st.selectedAttachments
        if (snapshot.isEmpty()) return
        val localId = DmSendModels.newLocalId()
        val cancel = AtomicBoolean(false)
        mediaOpCancel[localId] = cancel
        followBottomTokenSeq += 1
        // The composer, selection and reply are cleared at once, before any upload starts.
        _state.update {
            it.copy(
                selectedAttachments = emptyList(),
                composerText = "",
                replyToMessageId = null,
                replyPreview = null,
                attachmentMenuOpen = false,
                sendBusyHint = "Подготовка…",
                followBottomToken = followBottomTokenSeq,
            )
        }
        stopOutgoingTyping()
        // Caption and reply target come from the state read before clearing. With an empty
        // caption, the dialog list preview shows the attachment label instead.
        val caption = st.composerText.trim()
        onOptimisticDialogPreview?.invoke(st.peer.peerId, caption.ifEmpty { "Вложение" }, null)
        sendJobs[localId] = viewModelScope.launch {
            runMediaSend(
                snapshot = snapshot,
                mediaRepo = mediaRepo,
                caption = caption,
                replyToMessageId = st.replyToMessageId,
                cancel = cancel,
                localId = localId,
                replyPreview = st.replyPreview,
                previewLabel = "Вложение",
                sender = sender,
            )
        }
    }

    /** Marks the local message as failed; a retryable failure means delivery is unknown. */
    internal fun failLocalSend(localId: String, retryable: Boolean, error: String) {
        // Every row matching the local id, by id or localTempId, is marked failed. The busy hint
        // is cleared, and the error is also shown as a snack message.
        _state.update { st ->
            val next = st.messages.map { m ->
                if (m.id == localId || m.localTempId == localId) {
                    m.copy(
                        deliveryState = DmDeliveryState.Failed,
                        sendFailureAmbiguous = retryable,
                        sendErrorMessage = error,
                    )
                } else {
                    m
                }
            }
            st.copy(
                messages = next,
                listItems = DmMessageMapper.buildListItems(next),
                sendBusyHint = null,
                sendSnackMessage = error,
            )
        }
    }

    /** The server accepted the message: its canonical row replaces the local one. */
    internal suspend fun reconcileSendAck(localId: String, message: DmMessageDto) {
        // The raw DTO is kept so later remaps, for example after keys change, can rebuild this
        // row.
        rememberRaw(listOf(message))
        val canonical = repository.remapLoaded(listOf(message), currentUserId).firstOrNull()
        // When remapping yields no row, the local row stays in the list under its local id and is
        // only marked Sent.
        if (canonical != null) {
            publishCanonical(canonical, removeLocalId = localId, forceFollowBottom = true)
        } else {
            _state.update { st ->
                val next = st.messages.map { m ->
                    if (m.id == localId || m.localTempId == localId) m.copy(deliveryState = DmDeliveryState.Sent) else m
                }
                st.copy(messages = next, listItems = DmMessageMapper.buildListItems(next))
            }
        }
        // The busy hint is cleared on both paths.
        _state.update { it.copy(sendBusyHint = null) }
    }

    /** Every realtime flow is collected for the lifetime of the ViewModel. */
    private fun collectRealtime() {
        val client = realtime ?: return
        viewModelScope.launch { collectIncomingMessages(client) }
        viewModelScope.launch { collectReceipts(client) }
        viewModelScope.launch { collectTyping(client) }
        viewModelScope.launch { collectUpdates(client) }
        viewModelScope.launch { collectDeletions(client) }
        viewModelScope.launch { collectReactions(client) }
        viewModelScope.launch { collectPinnedUpdates(client) }
        viewModelScope.launch { collectReconnects(client) }
    }

    /**
     * The menu only toggles while no voice message is being recorded or previewed.
     */
    fun toggleAttachmentMenu() {
        if (_state.value.voiceComposer is DmVoiceComposerPhase.Idle) {
            _state.update { it.copy(attachmentMenuOpen = !it.attachmentMenuOpen) }
        }
    }

    fun dismissAttachmentMenu() {
        if (_state.value.attachmentMenuOpen) {
            _state.update { it.copy(attachmentMenuOpen = false) }
        }
    }

    /**
     * Only closes the menu; the selected kind is not stored.
     */
    fun onAttachmentMenuKindSelected(kind: DmAttachmentKind) {
        _state.update {
            it.copy(
                attachmentMenuOpen = false,
            )
        }
    }

    fun onAttachmentUrisPicked(kind: DmAttachmentKind, uris: List<Uri>) {
        val st = _state.value
        // Attachments can only be picked while no voice message is being composed.
        if (st.voiceComposer !is DmVoiceComposerPhase.Idle) return
        val cr = contentResolver ?: return
        if (uris.isEmpty()) return
        // At most 10 attachments in total. For example, with 8 already selected and 5 picked,
        // available is 2: the first 2 are added and the limit message is shown because 5 > 2.
        val maxAtts = 10
        val available = maxAtts - st.selectedAttachments.size
        if (available <= 0) {
            _state.update {
                it.copy(
                    sendSnackMessage = "Можно прикрепить не более $maxAtts файлов",
                    attachmentMenuOpen = false,
                )
            }
            return
        }
        val add = uris.take(available)
        val truncated = uris.size > available
        val newItems = add.map { uri ->
            val meta = DmAttachmentMetadata.resolve(cr, uri)
            // For documents, the kind comes from the resolved metadata. For the other menu kinds,
            // it is fixed by the menu choice whatever the file is.
            val wireKind = when (kind) {
                DmAttachmentKind.Photo -> "photo"
                DmAttachmentKind.Video -> "video"
                DmAttachmentKind.Music -> "music"
                DmAttachmentKind.Document -> meta.kind
            }
            DmAttachmentUiModel(
                localId = DmAttachmentPickerState.newLocalId(),
                uri = uri,
                displayName = meta.displayName,
                mime = when (kind) {
                    DmAttachmentKind.Photo -> meta.mime.takeIf { it.startsWith("image/") } ?: "image/*"
                    DmAttachmentKind.Video -> meta.mime.takeIf { it.startsWith("video/") } ?: "video/*"
                    DmAttachmentKind.Music -> meta.mime.takeIf { it.startsWith("audio/") } ?: "audio/*"
                    DmAttachmentKind.Document -> meta.mime
                },
                kind = wireKindToUi(wireKind),
                sizeBytes = meta.size,
            )
        }
        _state.update {
            it.copy(
                selectedAttachments = it.selectedAttachments + newItems,
                sendSnackMessage = if (truncated) {
                    "Можно прикрепить не более $maxAtts файлов"
                } else {
                    // Without truncation, any earlier snack message is kept.
                    it.sendSnackMessage
                },
                attachmentMenuOpen = false,
            )
        }
    }

    /**
     * Raises the cancel flag registered under this id, if there is one, then removes the
     * attachment from the selection.
     */
    fun removeAttachment(localId: String) {
        val id = localId.trim()
        if (id.isEmpty()) return
        mediaOpCancel[id]?.set(true)
        _state.update { it.copy(selectedAttachments = it.selectedAttachments.filterNot { a -> a.localId == id }) }
    }

    fun retryFailedMessage(messageId: String) {
        // The row is found by server id or local id. Only failed rows that still carry a local id
        // and hold text can be retried.
        val msg = _state.value.messages.find { it.id == messageId || it.localTempId == messageId } ?: return
        if (msg.deliveryState != DmDeliveryState.Failed || msg.localTempId == null) return
        val text = (msg.content as? DmMessageContent.Text)?.text ?: return
        // Reusing the local id lets enqueueSend replace the failed row instead of adding a second
        // one.
        enqueueSend(msg.localTempId, text, msg.replyToMessageId, msg.reply, clearComposer = false)
    }

    fun setReplyTo(message: DmMessageUiModel) {
        val preview = replyPreviewFor(message)
        _state.update {
            it.copy(
                replyToMessageId = if (DmSendModels.isLocalId(message.id)) null else message.id,
                replyPreview = preview,
            )
        }
    }

    /**
     * Looks the message up by id only; unknown ids are ignored.
     */
    fun setReplyTo(messageId: String) {
        val message = _state.value.messages.find { it.id == messageId } ?: return
        setReplyTo(message)
    }

    /**
     * Also ends an edit. The composer text is cleared only when an edit was open, since it then
     * holds the edited message.
     */
    fun clearReply() {
        _state.update {
            it.copy(
                replyToMessageId = null,
                replyPreview = null,
                composerText = if (it.editingMessageId != null) "" else it.composerText,
                editingMessageId = null,
            )
        }
    }

    /**
     * Only text messages can be edited. The reply banner is reused to show the text being edited,
     * and any reply target is dropped.
     */
    fun startEdit(message: DmMessageUiModel) {
        val text = (message.content as? DmMessageContent.Text)?.text ?: return
        _state.update {
            it.copy(
                composerText = text,
                editingMessageId = message.id,
                replyPreview = DmReplyUi("Редактирование", text),
                replyToMessageId = null,
            )
        }
    }

    /**
     * Nothing happens without a realtime client and a sender, or when the text normalizes to null.
     */
    private fun submitEdit() {
        val messageId = _state.value.editingMessageId ?: return
        val text = DmSendModels.normalizeOutgoingText(_state.value.composerText) ?: return
        val socket = realtime ?: return
        val repo = sendRepository ?: return
        _state.update { it.copy(sendBusyHint = "Сохранение…") }
        // The busy hint is cleared once the suspending submit returns, whatever happened inside
        // it.
        viewModelScope.launch {
            submitEdit(repo, text, messageId, socket)
            _state.update { it.copy(sendBusyHint = null) }
        }
    }

    /**
     * A local-only row is removed without contacting the server. Any other row is removed only
     * after the server acknowledges the delete.
     */
    fun deleteMessage(message: DmMessageUiModel) {
        if (DmSendModels.isLocalId(message.id)) {
            removeMessageLocally(message.id)
            return
        }
        val socket = realtime ?: return
        socket.emitChatDelete(message.id) { ack ->
            when (ack) {
                // Ok removes the row, a rejection shows the server's error, and any other ack is
                // reported as a lost connection.
                VoiceSimpleAckResult.Ok -> removeMessageLocally(message.id)
                is VoiceSimpleAckResult.Rejected ->
                    _state.update { it.copy(sendSnackMessage = ack.error) }
                else ->
                    _state.update { it.copy(sendSnackMessage = "Нет соединения с сервером") }
            }
        }
    }

    /**
     * Also forgets the raw DTO, then re-resolves reply previews over the remaining rows, because
     * they may have quoted this one.
     */
    internal fun removeMessageLocally(id: String) {
        rawById.remove(id)
        _state.update { st ->
            val next = st.messages.filterNot { it.id == id }
            val resolved = withResolvedReplies(next)
            st.copy(
                messages = resolved,
                listItems = DmMessageMapper.buildListItems(resolved),
            )
        }
    }

    /**
     * Applies the change to the local list at once, then sends it over REST. Only one own reaction
     * per message is tracked, in myReaction.
     */
    fun toggleReaction(message: DmMessageUiModel, emoji: String) {
        val socket = rest ?: return
        viewModelScope.launch {
            // Local rows have no server id, so reactions on them are ignored.
            if (DmSendModels.isLocalId(message.id)) return@launch
            var action: String? = null
            _state.update { st ->
                val updated = st.messages.map { m ->
                    if (m.id != message.id) return@map m
                    val reactions = m.reactions.toMutableList()
                    val idx = reactions.indexOfFirst { it.emoji == emoji }
                    if (idx >= 0) {
                        val existing = reactions[idx]
                        // Tapping your current reaction removes it. For example, [👍2, ❤1] with
                        // your 👍, tapping 👍 gives [👍1, ❤1] and no own reaction; a count that
                        // reaches zero removes its entry.
                        if (m.myReaction == existing.emoji) {
                            action = "delete"
                            val nextCount = existing.count - 1
                            if (nextCount <= 0) {
                                reactions.removeAt(idx)
                            } else {
                                reactions[idx] = existing.copy(count = nextCount)
                            }
                            m.copy(reactions = reactions, myReaction = null)
                        } else {
                            // Tapping another emoji that is already present moves your reaction.
                            // For example, [👍2, ❤1] with your 👍, tapping ❤ gives [👍1, ❤2] and your
                            // reaction becomes ❤.
                            action = "replace"
                            val previousMine = reactions.indexOfFirst { it.emoji == m.myReaction && it.emoji != emoji }
                            if (previousMine >= 0) {
                                val prev = reactions[previousMine]
                                val decreased = prev.count - 1
                                if (decreased <= 0) {
                                    reactions.removeAt(previousMine)
                                } else {
                                    reactions[previousMine] = prev.copy(count = decreased)
                                }
                            }
                            val targetIdx = reactions.indexOfFirst { it.emoji == emoji }
                            if (targetIdx >= 0) {
                                val target = reactions[targetIdx]
                                reactions[targetIdx] = target.copy(count = target.count + 1)
                            } else {
                                reactions += MessageReactionUi(emoji = emoji, count = 1)
                            }
                            m.copy(reactions = reactions, myReaction = emoji)
                        }
                    } else {
                        // An emoji not yet on the message is appended with count 1, after your
                        // previous reaction, if any, has been decremented or removed.
                        action = "replace"
                        val previousMine = reactions.indexOfFirst { it.emoji == m.myReaction }
                        if (previousMine >= 0) {
                            val prev = reactions[previousMine]
                            if (prev.count <= 1) reactions.removeAt(previousMine) else reactions[previousMine] = prev.copy(count = prev.count - 1)
                        }
                        reactions += MessageReactionUi(emoji = emoji, count = 1)
                        m.copy(reactions = reactions, myReaction = emoji)
                    }
                }
                st.copy(
                    messages = updated,
                    listItems = DmMessageMapper.buildListItems(updated),
                )
            }
            // action stays null only when the message is not in the loaded list, and then no
            // request is sent.
            val act = action ?: return@launch
            // An exception from the request is caught, and the local change is left in place.
            runCatching {
                toggleReaction(message, emoji, socket)
            }
        }
    }

    /**
     * Events with a chatId are skipped. The server's full reaction list replaces the local one
     * instead of being adjusted step by step.
     */
    internal fun applyReaction(event: MessageReactionEvent) {
        if (event.chatId != null) return
        // Unparsable JSON gives a null array to fromSocket.
        val reactions = MessageReactions.fromSocket(runCatching { org.json.JSONArray(event.reactionsJson) }.getOrNull())
        // The raw DTO is updated too, so a later remap from rawById keeps the same reactions.
        rawById[event.messageId]?.let { dto ->
            rawById[event.messageId] = dto.copy(
                reactions = runCatching {
                    kotlinx.serialization.json.Json.parseToJsonElement(event.reactionsJson)
                }.getOrNull(),
                myReaction = event.myReaction,
            )
        }
        // The state is left unchanged when the message is not loaded.
        _state.update { st ->
            if (st.messages.none { it.id == event.messageId }) return@update st
            val updated = st.messages.map { m ->
                if (m.id != event.messageId) m
                else m.copy(
                    reactions = reactions,
                    myReaction = event.myReaction,
                )
            }
            st.copy(
                messages = updated,
                listItems = DmMessageMapper.buildListItems(updated),
            )
        }
    }

    /**
     * Chooses pin or unpin depending on whether this message is the one currently pinned. It then
     * re-reads the pinned message from the server, whether or not the request succeeded.
     */
    fun togglePin(message: DmMessageUiModel) {
        val rest = this.rest ?: return
        viewModelScope.launch {
            val pinned = _state.value.pinnedMessageId == message.id
            val path = "messages/${message.id}/${if (pinned) "unpin" else "pin"}"
            val body = JSONObject().put("scope", "dm")
            val resp = rest.post(path, body)
            if (!resp.ok) _state.update { it.copy(sendSnackMessage = resp.errorMessage) }
            refreshPinned()
        }
    }
    /**
     * Works only when the pinned message is among the loaded rows; otherwise nothing is sent.
     */
    fun unpinCurrent() {
        val id = _state.value.pinnedMessageId ?: return
        _state.value.messages.firstOrNull { it.id == id }?.let { togglePin(it) }
    }
    /**
     * A failed request leaves the current pin unchanged. The preview text prefers the loaded
     * message, then the preview from the server, then a fixed label.
     */
    internal suspend fun refreshPinned() {
        val rest = this.rest ?: return
        val resp =
            rest.get(
                "messages/${_state.value.peer.peerId}/pinned-messages",
            )
        if (!resp.ok) return
        val first = PinnedEntries.first(resp.json)
        _state.update {
            val m =
                if (first ==
                    null
                ) {
                    null
                } else {
                    it.messages.firstOrNull { msg -> msg.id == first.first }
                }
            it.copy(
                pinnedMessageId = first?.first,
                pinnedPreview =
                    if (first == null) {
                        null
                    } else {
                        m?.let { x -> DmMessageMapper.previewText(x) } ?: first.second ?: "Закреплённое сообщение"
                    },
            )
        }
    }
    /**
     * Own messages are credited to "Вы" and the peer's messages to the title shown in the header.
     */
    fun forward(
        message: DmMessageUiModel,
        target: ForwardTarget,
    ) {
        val payload =
            ForwardEnvelope.build(
                scope = "dm",
                id = message.id,
                senderId = message.senderId,
                author = if (message.direction is DmMessageDirection.Outgoing) "Вы" else _state.value.peer.title,
                snippet = DmMessageMapper.previewText(message),
            )
        viewModelScope.launch { forwardMessage(target, payload) }
    }

    /**
     * Registers this peer with the tracker, or clears it when the screen goes inactive. Becoming
     * active syncs delivery and sends a read event. Leaving stops typing, cancels an unfinished
     * recording or drops an unsent preview, and stops playback.
     */
    fun onScreenActive(active: Boolean) {
        screenActive = active
        activeChatTracker?.setActivePeer(if (active) _state.value.peer.peerId else null, active)
        if (active) {
            realtime?.emitDeliveredSync(_state.value.peer.peerId)
            emitReadForLatestIncoming()
        } else {
            stopOutgoingTyping()
            viewModelScope.launch {
                when (voiceRecorder?.phase?.value) {
                    is VoiceRecorderPhase.Recording, is VoiceRecorderPhase.Preparing ->
                        voiceRecorder?.cancel()

                    is VoiceRecorderPhase.Preview -> voiceRecorder?.discardPreview()
                    else -> Unit
                }
                voicePlayback?.stop()
            }
        }
    }

    fun consumeSendSnack() {
        _state.update { it.copy(sendSnackMessage = null) }
    }

    /**
     * Clears the one-shot bottom-scroll request once the list has acted on it.
     */
    fun consumeFollowBottom() {
        _state.update { it.copy(followBottomToken = null) }
    }

    /**
     * Starts at most one load per media id: a loaded or in-progress state, or an active job, makes
     * it return early. The job first publishes Downloading and then whatever final state the
     * repository returns.
     */
    fun ensureE2eeMedia(
        mediaId: String,
        preferMemoryForPhoto: Boolean = true,
    ) {
        // Ids are trimmed first, and blank ids are ignored.
        val id = mediaId.trim()
        if (id.isEmpty()) return
        val repo = e2eeMediaRepository ?: return
        // Skip media that is already loaded or currently being fetched.
        val cur = _state.value.e2eeMediaStates[id]
        if (cur is ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.ReadyBytes ||
            cur is ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.ReadyFile ||
            cur is ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.Downloading ||
            cur is ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.Decrypting
        ) {
            return
        }
        mediaJobs[id]?.let { existing -> if (existing.isActive) return }
        mediaJobs[id] =
            viewModelScope.launch {
                publishMediaState(id, ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.Downloading)
                val loaded = repo.ensureLoaded(id, preferMemoryForPhoto)
                publishMediaState(id, loaded)
            }
    }

    /**
     * Cancels any running job and resets the state to ReadyToLoad, so the early-return checks in
     * ensureE2eeMedia allow a new load.
     */
    fun retryE2eeMedia(mediaId: String) {
        val id = mediaId.trim()
        if (id.isEmpty()) return
        mediaJobs[id]?.cancel()
        mediaJobs.remove(id)
        publishMediaState(id, ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.ReadyToLoad)
        ensureE2eeMedia(id)
    }

    /**
     * Both ids must be non-empty after trimming, and reopening the same image of the same message
     * changes nothing. Encrypted images start loading as soon as the viewer opens.
     */
    fun openImageViewer(viewer: DmImageViewerState) {
        val normalized = viewer.copy(messageId = viewer.messageId.trim(), imageKey = viewer.imageKey.trim())
        if (normalized.messageId.isEmpty() || normalized.imageKey.isEmpty()) return
        val current = _state.value.imageViewer
        if (
            current?.imageKey == normalized.imageKey &&
            current.messageId == normalized.messageId
        ) {
            return
        }
        _state.update { it.copy(imageViewer = normalized) }
        when (val source = normalized.source) {
            is ru.lorrolia.app.feature.dm.DmImageViewerSource.Plaintext -> Unit
            is ru.lorrolia.app.feature.dm.DmImageViewerSource.E2ee -> ensureE2eeMedia(source.mediaId)
        }
    }

    /**
     * Actions are enabled only when an export source can be resolved right now.
     */
    fun isViewerActionsEnabled(): Boolean {
        val viewer = _state.value.imageViewer ?: return false
        return resolveExportSource(viewer) != null
    }

    /**
     * Plaintext images export from their storage key through an authenticated URL. Encrypted
     * images export only once they are in memory or on disk; otherwise the result is null.
     */
    private fun resolveExportSource(viewer: DmImageViewerState): DmImageExportHelper.Source? {
        return when (val src = viewer.source) {
            is DmImageViewerSource.Plaintext ->
                DmImageExportHelper.Source.AuthenticatedUrl(
                    storageKey = src.storageKey,
                    displayName = viewer.displayName,
                )
            is DmImageViewerSource.E2ee -> {
                val mediaState = _state.value.e2eeMediaStates[src.mediaId]
                when (mediaState) {
                    is E2eeMediaLoadState.ReadyBytes ->
                        DmImageExportHelper.Source.Bytes(
                            bytes = mediaState.bytes,
                            mime = mediaState.mime,
                            displayName = viewer.displayName,
                        )
                    is E2eeMediaLoadState.ReadyFile ->
                        DmImageExportHelper.Source.LocalFile(
                            file = File(mediaState.absolutePath),
                            mime = mediaState.mime,
                            displayName = mediaState.displayName ?: viewer.displayName,
                        )
                    else -> null
                }
            }
        }
    }

    /**
     * Closing also drops the info sheet and the busy flag; the update is skipped when none of them
     * is set.
     */
    fun closeImageViewer() {
        if (_state.value.imageViewer != null || _state.value.imageInfo != null || _state.value.imageExportBusy) {
            _state.update {
                it.copy(
                    imageViewer = null,
                    imageInfo = null,
                    imageExportBusy = false,
                )
            }
        }
    }

    fun consumeImageActionMessage() {
        if (_state.value.imageActionMessage != null) {
            _state.update { it.copy(imageActionMessage = null) }
        }
    }

    fun dismissImageInfo() {
        if (_state.value.imageInfo != null) {
            _state.update { it.copy(imageInfo = null) }
        }
    }

    /**
     * Builds label and value rows. For a decrypted file this gives type, file name, MIME type and
     * size from the file length (left out when 0), then the message time if the row is loaded.
     */
    fun showImageInfo() {
        val viewer = _state.value.imageViewer ?: return
        val message = _state.value.messages.find { it.id == viewer.messageId }
        val items = mutableListOf<Pair<String, String>>()
        when (viewer.source) {
            is DmImageViewerSource.Plaintext -> {
                items += "Тип" to "Обычное изображение"
                items += "Файл" to (viewer.displayName ?: viewer.source.storageKey.substringAfterLast('/'))
            }
            is DmImageViewerSource.E2ee -> {
                items += "Тип" to "Зашифрованное изображение (E2EE)"
                val mediaState = _state.value.e2eeMediaStates[viewer.source.mediaId]
                val displayName = when (mediaState) {
                    is E2eeMediaLoadState.ReadyFile -> mediaState.displayName
                    else -> viewer.displayName
                }
                if (!displayName.isNullOrBlank()) items += "Файл" to displayName
                val mime = when (mediaState) {
                    is E2eeMediaLoadState.ReadyFile -> mediaState.mime
                    is E2eeMediaLoadState.ReadyBytes -> mediaState.mime
                    else -> null
                }
                if (!mime.isNullOrBlank()) items += "MIME" to mime
                if (mediaState is E2eeMediaLoadState.ReadyBytes) {
                    items += "Размер" to "${mediaState.bytes.size} байт"
                } else if (mediaState is E2eeMediaLoadState.ReadyFile) {
                    val size = File(mediaState.absolutePath).length()
                    if (size > 0) items += "Размер" to DmMessageMapper.formatMediaSize(size).orEmpty()
                }
            }
        }
        if (message?.timeText?.isNotBlank() == true) {
            items += "Время" to message.timeText
        }
        _state.update { it.copy(imageInfo = DmImageInfoUi(items)) }
    }

    /**
     * Refuses to start while another export runs, and an image that is not ready shows a message
     * instead. The busy flag is cleared together with setting the result message.
     */
    fun saveViewerImageToGallery() {
        val helper = imageExportHelper ?: return
        val viewer = _state.value.imageViewer ?: return
        if (_state.value.imageExportBusy) return
        val source = resolveExportSource(viewer)
        if (source == null) {
            _state.update { it.copy(imageActionMessage = "Изображение ещё не готово") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(imageExportBusy = true) }
            val result = helper.saveToGallery(source)
            val msg = when (result) {
                DmImageExportHelper.SaveResult.Ok -> "Сохранено в галерею"
                DmImageExportHelper.SaveResult.Failed -> "Не удалось сохранить изображение"
                DmImageExportHelper.SaveResult.NotReady -> "Изображение ещё не готово"
            }
            _state.update { it.copy(imageExportBusy = false, imageActionMessage = msg) }
        }
    }

    /**
     * Uses the same guards and busy flag as saving. A prepared share intent is stored in the state
     * for the screen to take with consumePendingShareIntent.
     */
    fun shareViewerImage() {
        val helper = imageExportHelper ?: return
        val viewer = _state.value.imageViewer ?: return
        if (_state.value.imageExportBusy) return
        val source = resolveExportSource(viewer)
        if (source == null) {
            _state.update { it.copy(imageActionMessage = "Изображение ещё не готово") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(imageExportBusy = true) }
            when (val res = helper.prepareShare(source)) {
                is DmImageExportHelper.ShareResult.Ok -> {
                    _state.update { it.copy(imageExportBusy = false, imageActionMessage = null, pendingShareIntent = res.intent) }
                }
                is DmImageExportHelper.ShareResult.Failed -> {
                    _state.update { it.copy(imageExportBusy = false, imageActionMessage = "Не удалось подготовить изображение") }
                }
                is DmImageExportHelper.ShareResult.NotReady -> {
                    _state.update { it.copy(imageExportBusy = false, imageActionMessage = "Изображение ещё не готово") }
                }
            }
        }
    }

    /**
     * Returns the intent once and clears it, so a second call gets null.
     */
    fun consumePendingShareIntent(): Intent? {
        val intent = _state.value.pendingShareIntent
        if (intent != null) _state.update { it.copy(pendingShareIntent = null) }
        return intent
    }


    /**
     * Merges one server row into the list, optionally dropping the local row it replaces. Local
     * ids are refused, so a pending row can never be published as canonical.
     */
    internal fun publishCanonical(
        incoming: DmMessageUiModel,
        removeLocalId: String? = null,
        forceFollowBottom: Boolean,
    ) {
        if (DmSendModels.isLocalId(incoming.id)) return
        // A scroll to the bottom is requested only when forced, as it is for an acknowledged own
        // send.
        if (forceFollowBottom) followBottomTokenSeq += 1L
        _state.update { current ->
            val base = if (removeLocalId != null) {
                current.messages.filter { it.id != removeLocalId && it.localTempId != removeLocalId }
            } else {
                current.messages
            }
            // A row with the same id is merged in place; a new id is appended at the end.
            val next = withResolvedReplies(mergeCanonicalRows(base, listOf(incoming)))
            current.copy(
                messages = next,
                listItems = DmMessageMapper.buildListItems(next),
                showHistoryTransferBanner = shouldShowBanner(next),
                followBottomToken = if (forceFollowBottom) followBottomTokenSeq else current.followBottomToken,
                e2eeMediaStates = mergeMediaSnapshot(current.e2eeMediaStates),
            )
        }
    }

    /**
     * Мягкая подгрузка истории: сливаем в UI state каноничные серверные строки.
     */
    suspend fun softCatchUp() {
        // Unlike loadInitial, nothing is cleared: server rows are merged into the current list, so
        // pending local rows and older pages stay. An unauthorized reply ends the session, and
        // other failures are ignored.
        when (val initial = repository.loadInitial(_state.value.peer.peerId, currentUserId)) {
            is DmHistoryResult.Ok -> {
                rememberRaw(initial.rawMessages)
                val server = initial.messages.filter { !DmSendModels.isLocalId(it.id) }
                _state.update { current ->
                    val base = mergeCanonicalRows(current.messages, server)
                    val withReply = withResolvedReplies(base)
                    current.copy(
                        messages = withReply,
                        listItems = DmMessageMapper.buildListItems(withReply),
                        showHistoryTransferBanner = shouldShowBanner(withReply),
                        e2eeMediaStates = mergeMediaSnapshot(current.e2eeMediaStates),
                    )
                }
                emitReadForLatestIncoming()
            }
            DmHistoryResult.Unauthorized -> onSessionInvalid()
            else -> Unit
        }
    }

    /**
     * Keeps the order of existing rows and appends unknown ids in their incoming order; nothing is
     * sorted here.
     */
    private fun mergeCanonicalRows(
        existing: List<DmMessageUiModel>,
        incoming: List<DmMessageUiModel>,
    ): List<DmMessageUiModel> {
        if (incoming.isEmpty()) return existing
        val next = existing.toMutableList()
        incoming.forEach { msg ->
            if (DmSendModels.isLocalId(msg.id)) return@forEach
            val idx = next.indexOfFirst { it.id == msg.id }
            if (idx >= 0) {
                next[idx] = mergeServerMessage(next[idx], msg)
            } else {
                next.add(msg)
            }
        }
        return next
    }

    // Для исходящих сохраняем более продвинутый статус доставки из уже известной строки.
    private fun mergeServerMessage(
        old: DmMessageUiModel,
        incoming: DmMessageUiModel,
    ): DmMessageUiModel {
        // Example: an outgoing row already Read and a server copy reporting Sent stays Read. When
        // either side is not outgoing, the server's state is taken as is.
        val keepDeliveryAdvance =
            old.direction is DmMessageDirection.Outgoing &&
                incoming.direction is DmMessageDirection.Outgoing
        return incoming.copy(
            deliveryState = if (keepDeliveryAdvance) {
                maxDelivery(old.deliveryState, incoming.deliveryState)
            } else {
                incoming.deliveryState
            },
        )
    }

    /**
     * Maps the receipt to a delivery state, ignoring unknown types. Only outgoing server rows
     * named in the receipt move forward, never back.
     */
    fun mergeReceipt(receipt: ChatReceiptEvent) {
        val rank = when (receipt.type) {
            ChatReceiptEvent.ReceiptType.Delivered -> DmDeliveryState.Delivered
            ChatReceiptEvent.ReceiptType.Read -> DmDeliveryState.Read
            ChatReceiptEvent.ReceiptType.Unknown -> return
        }
        // Ids are normalized so they compare with the normalized ids in the list.
        val ids = receipt.messageIds
            .map { DmMessageMapper.normalizeId(it) }
            .toHashSet()

        _state.update { current ->
            var changed = false
            val nextMessages = current.messages.map { msg ->
                if (!ids.contains(msg.id)) return@map msg
                if (msg.direction !is DmMessageDirection.Outgoing) return@map msg
                if (DmSendModels.isLocalId(msg.id)) return@map msg
                val next = maxDelivery(msg.deliveryState, rank)
                if (next == msg.deliveryState) return@map msg
                changed = true
                msg.copy(deliveryState = next)
            }
            // When no row changed, the same state object is returned, which skips the list
            // rebuild.
            if (!changed) return@update current
            current.copy(
                messages = nextMessages,
                listItems = DmMessageMapper.buildListItems(nextMessages),
            )
        }
    }

    /**
     * Pending, Failed and null all rank 0, so Sent, Delivered or Read wins over any of them.
     */
    private fun maxDeliveryRank(state: DmDeliveryState?): Int = when (state) {
        DmDeliveryState.Sent -> 1
        DmDeliveryState.Delivered -> 2
        DmDeliveryState.Read -> 3
        else -> 0
    }

    /**
     * On equal rank the first argument wins; for example, maxDelivery(Pending, Failed) keeps
     * Pending.
     */
    private fun maxDelivery(a: DmDeliveryState?, b: DmDeliveryState?): DmDeliveryState? =
        if (maxDeliveryRank(a) >= maxDeliveryRank(b)) a else b

    /**
     * True for messages in either direction between the current user and this peer; all ids are
     * normalized before comparing.
     */
    fun belongsToThisChat(dto: DmMessageDto): Boolean {
        val from = DmMessageMapper.normalizeId(dto.senderId)
        val to = DmMessageMapper.normalizeId(dto.receiverId)
        val me = DmMessageMapper.normalizeId(currentUserId)
        val peer = _state.value.peer.peerId
        return (from == me && to == peer) || (from == peer && to == me)
    }

    /**
     * Sends at most one read event per newest incoming server message. It sends only while this
     * screen is active and the tracker reports the peer as active and in the foreground.
     */
    fun emitReadForLatestIncoming() {
        val client = realtime ?: return
        val tracker = activeChatTracker ?: return
        val peer = _state.value.peer.peerId
        if (!screenActive || !tracker.isPeerActiveAndForeground(peer)) return
        val latestIncomingId = _state.value.messages
            .lastOrNull { it.direction is DmMessageDirection.Incoming && !DmSendModels.isLocalId(it.id) }
            ?.id
        if (latestIncomingId == null || latestIncomingId == lastReadBoundary) return
        lastReadBoundary = latestIncomingId
        client.emitRead(peer, latestIncomingId)
    }

    /**
     * Example: the first keystroke schedules typing_start after 300 ms. Later keystrokes within
     * 2.5 s of that start send nothing, and the first one after 2.5 s sends it again. Each
     * keystroke also restarts the 3-second auto-stop.
     */
    private fun updateOutgoingTyping(hasText: Boolean) {
        if (!hasText) {
            stopOutgoingTyping()
            return
        }
        val client = realtime ?: return
        val now = System.currentTimeMillis()
        if (typingStartSent && now - lastTypingStartAt >= 2500L) {
            client.emitTypingStart(_state.value.peer.peerId)
            lastTypingStartAt = now
        } else if (!typingStartSent) {
            // Until the first start is sent, each keystroke restarts the 300 ms wait, and the
            // start is skipped if the composer has become blank by then.
            typingDebounceJob?.cancel()
            typingDebounceJob = viewModelScope.launch {
                delay(300L)
                if (_state.value.composerText.isBlank()) return@launch
                client.emitTypingStart(_state.value.peer.peerId)
                typingStartSent = true
                lastTypingStartAt = System.currentTimeMillis()
            }
        }
        typingAutoStopJob?.cancel()
        typingAutoStopJob = viewModelScope.launch {
            delay(3000L)
            stopOutgoingTyping()
        }
    }

    /**
     * typing_stop is emitted only if a start was sent. The timers and throttle are reset either
     * way, so the next keystroke begins a new burst.
     */
    private fun stopOutgoingTyping() {
        typingDebounceJob?.cancel()
        typingDebounceJob = null
        typingAutoStopJob?.cancel()
        typingAutoStopJob = null
        if (typingStartSent) {
            realtime?.emitTypingStop(_state.value.peer.peerId)
        }
        typingStartSent = false
        lastTypingStartAt = 0L
    }


    /**
     * Builds the quote shown above the composer. Each content kind maps to a short text, with a
     * fixed label where the message has no text.
     */
    private fun replyPreviewFor(
        message: DmMessageUiModel,
    ): DmReplyUi {
        val author = when (message.direction) {
            is DmMessageDirection.Outgoing -> "Вы"
            else -> _state.value.peer.title
        }
        val text = when (val c = message.content) {
            is DmMessageContent.Text -> c.text
            is DmMessageContent.Media -> c.caption?.takeIf { it.isNotBlank() } ?: "Вложение"
            is DmMessageContent.Call -> c.call.title
            is DmMessageContent.Gift -> "🎁 Подарок: ${c.name}"
            is DmMessageContent.Forward -> c.bodyText ?: c.forward.snippet
            is DmMessageContent.EncryptedUnavailable -> "Зашифрованное сообщение"
            DmMessageContent.Unsupported -> "Сообщение"
        }
        return DmReplyUi(senderName = author, previewText = text)
    }

    /**
     * Pages back from the id of the first loaded row. It does nothing during the initial load or
     * another page load, when hasMore is false, when the list is empty or while a job runs. The
     * visible anchor is stored so the list can keep its place after older rows are prepended.
     */
    fun loadOlder(
        firstVisibleMessageId: String? = null,
        firstVisibleOffset: Int = 0,
    ) {
        val snapshot = _state.value
        if (snapshot.initialLoading || snapshot.isLoadingOlder || !snapshot.hasMore) return
        val oldestLocalId = snapshot.messages.firstOrNull()?.id ?: return
        val jobGuard = olderJob
        if (jobGuard != null && jobGuard.isActive) return
        olderJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    isLoadingOlder = true,
                    olderError = null,
                    scrollAnchorMessageId = firstVisibleMessageId,
                    scrollAnchorOffset = firstVisibleOffset,
                )
            }
            // The snapshot taken before launching supplies the peer and the cursor, so rows merged
            // in the meantime do not change which page is requested.
            when (val result = repository.loadOlder(snapshot.peer.peerId, currentUserId, oldestLocalId)) {
                is DmHistoryResult.Ok -> {
                    rememberRaw(result.rawMessages)
                    scrollTokenSeq++
                    _state.update { current ->
                        val mergedMessages = withResolvedReplies(
                            DmMessageMapper.prependAsc(
                                existing = current.messages,
                                olderAsc = result.messages,
                            ),
                        )
                        current.copy(
                            messages = mergedMessages,
                            listItems = DmMessageMapper.buildListItems(mergedMessages),
                            hasMore = result.hasMore,
                            isLoadingOlder = false,
                            olderError = null,
                            // Pin the scroll position only when the caller passed an anchor.
                            scrollAnchorToken = if (firstVisibleMessageId != null) scrollTokenSeq else null,
                            showHistoryTransferBanner = shouldShowBanner(mergedMessages),
                            e2eeMediaStates = mergeMediaSnapshot(current.e2eeMediaStates),
                        )
                    }
                }
                DmHistoryResult.Unauthorized -> {
                    _state.update {
                        it.copy(
                            isLoadingOlder = false,
                        )
                    }
                    onSessionInvalid()
                }
                // These failures keep the loaded rows and show an error that retryOlder can clear;
                // an unauthorized reply above ends the session instead.
                DmHistoryResult.Forbidden,
                DmHistoryResult.NotFound,
                DmHistoryResult.InvalidResponse,
                DmHistoryResult.NetworkError,
                -> {
                    _state.update {
                        it.copy(
                            isLoadingOlder = false,
                            olderError = "Не удалось загрузить предыдущие сообщения",
                        )
                    }
                }
            }
        }
    }

    fun consumeInitialScroll() {
        _state.update {
            it.copy(
                initialScrollToken = null,
            )
        }
    }

    /**
     * Clears the one-shot anchor after the list has restored its position.
     */
    fun consumeScrollAnchor() {
        _state.update {
            it.copy(
                scrollAnchorMessageId = null,
                scrollAnchorToken = null,
            )
        }
    }


    /**
     * Clears the list, reply and raw DTOs before fetching, so a forced reload starts from nothing.
     * On success it sets an initial scroll token only when there are messages, sends a read event
     * and refreshes the pinned message.
     */
    private fun loadInitial(force: Boolean = false) {
        if (initialStarted && !force) return
        initialStarted = true
        viewModelScope.launch {
            _state.update {
                it.copy(
                    initialLoading = true,
                    messages = emptyList(),
                    listItems = emptyList(),
                    hasMore = false,
                    initialError = null,
                    olderError = null,
                    showHistoryTransferBanner = false,
                    replyToMessageId = null,
                    replyPreview = null,
                )
            }
            rawById.clear()
            when (val result = repository.loadInitial(_state.value.peer.peerId, currentUserId)) {
                is DmHistoryResult.Ok -> {
                    rememberRaw(result.rawMessages)
                    val messages = withResolvedReplies(result.messages)
                    scrollTokenSeq++
                    _state.update { current ->
                        current.copy(
                            initialLoading = false,
                            messages = messages,
                            listItems = DmMessageMapper.buildListItems(messages),
                            hasMore = result.hasMore,
                            initialError = null,
                            accessDenied = false,
                            initialScrollToken = if (messages.isNotEmpty()) scrollTokenSeq else null,
                            showHistoryTransferBanner = shouldShowBanner(messages),
                            e2eeMediaStates = mergeMediaSnapshot(current.e2eeMediaStates),
                        )
                    }
                    emitReadForLatestIncoming()
                    refreshPinned()
                }
                DmHistoryResult.Unauthorized -> {
                    _state.update {
                        it.copy(
                            initialLoading = false,
                        )
                    }
                    onSessionInvalid()
                }
                // Forbidden also sets accessDenied, which the next successful load resets.
                DmHistoryResult.Forbidden -> {
                    _state.update {
                        it.copy(
                            initialLoading = false,
                            initialError = "Нет доступа к этой переписке",
                            accessDenied = true,
                        )
                    }
                }
                DmHistoryResult.NotFound -> {
                    _state.update {
                        it.copy(
                            initialLoading = false,
                            initialError = "Пользователь не найден",
                        )
                    }
                }
                DmHistoryResult.NetworkError,
                DmHistoryResult.InvalidResponse,
                -> {
                    _state.update {
                        it.copy(
                            initialLoading = false,
                            initialError = "Не удалось загрузить переписку",
                        )
                    }
                }
            }
        }
    }

    /**
     * Keys raw DTOs by normalized id. Empty ids are skipped, and a later DTO with the same id
     * replaces the earlier one.
     */
    internal fun rememberRaw(dtos: List<DmMessageDto>) {
        dtos.forEach { dto ->
            DmMessageMapper.normalizeId(dto.id).takeIf { it.isNotEmpty() }?.let { id ->
                rawById[id] = dto
            }
        }
    }

    /**
     * True when any row is undecryptable because no envelope exists for this device.
     */
    private fun shouldShowBanner(messages: List<DmMessageUiModel>): Boolean =
        messages.any { message ->
            val content = message.content
            content is DmMessageContent.EncryptedUnavailable &&
                content.reason == E2eeUnavailableReason.MissingDeviceEnvelope
        }


    /**
     * Re-maps messages that are still shown as undecryptable from their raw DTOs,
     * e.g. after new keys became available, and updates the E2EE flags.
     */
    internal suspend fun rehydrateLockedMessages() {
        if (rawById.isEmpty()) return
        val current = _state.value.messages
        val lockedIds = current
            .filter { it.content is DmMessageContent.EncryptedUnavailable }
            .map { it.id }
            .toSet()
        val updated = if (lockedIds.isEmpty()) {
            current
        } else {
            // Raw DTOs are matched by normalized id against the locked rows. Rows that remap are
            // swapped in by id, and the rest stay as they were.
            val lockedRaw = rawById.values.filter { DmMessageMapper.normalizeId(it.id) in lockedIds }
            if (lockedRaw.isEmpty()) {
                current
            } else {
                val remapped = repository.remapLoaded(lockedRaw, currentUserId).associateBy { it.id }
                current.map { remapped[it.id] ?: it }
            }
        }
        val resolved = withResolvedReplies(updated)
        // The state is left as is when remapping and reply resolution produce an equal list.
        if (resolved == current) return
        // lockedBefore and missingEnvelopeCount both count only MissingDeviceEnvelope, before and
        // after remapping.
        val lockedBefore = current.count { shouldShowBanner(listOf(it)) }
        val missingEnvelopeCount = resolved.count { message ->
            val content = message.content
            content is DmMessageContent.EncryptedUnavailable &&
                content.reason == E2eeUnavailableReason.MissingDeviceEnvelope
        }
        // Some of the previously locked messages could be decrypted now.
        val partlyRecovered = lockedBefore > 0 && missingEnvelopeCount < lockedBefore
        // Example: 3 rows lacked an envelope before and 1 still does, so the banner stays and is
        // marked partial; with 0 left, the banner is hidden.
        _state.update { state ->
            state.copy(
                messages = resolved,
                listItems = DmMessageMapper.buildListItems(resolved),
                showHistoryTransferBanner = missingEnvelopeCount > 0,
                historyTransferBannerPartial = partlyRecovered && missingEnvelopeCount > 0,
                e2eeMediaStates = mergeMediaSnapshot(state.e2eeMediaStates),
            )
        }
    }

    /**
     * Recomputes reply previews over the whole list, using the header title for the peer; called
     * whenever rows are added, removed or replaced here.
     */
    internal fun withResolvedReplies(messages: List<DmMessageUiModel>): List<DmMessageUiModel> =
        DmReplyResolver.resolveReplyPreviews(
            messages = messages,
            currentUserId = currentUserId,
            peerDisplayName = _state.value.peer.title,
        )

    /**
     * Adds or replaces one entry and leaves all others as they are.
     */
    private fun publishMediaState(mediaId: String, mediaState: E2eeMediaLoadState) {
        _state.update { current ->
            current.copy(e2eeMediaStates = current.e2eeMediaStates + (mediaId to mediaState))
        }
    }

    /**
     * The repository snapshot wins on a clash because its entries are added last. Without a
     * repository, or with an empty snapshot, the map is returned unchanged.
     */
    private fun mergeMediaSnapshot(current: Map<String, E2eeMediaLoadState>): Map<String, E2eeMediaLoadState> {
        val snapshot = e2eeMediaRepository?.snapshotStates().orEmpty()
        if (snapshot.isEmpty()) return current
        return current + snapshot
    }

    /**
     * Stops typing, cancels the peer typing timer, unregisters the peer, releases the recorder and
     * stops playback before the ViewModel is destroyed.
     */
    override fun onCleared() {
        stopOutgoingTyping()
        peerTypingTtlJob?.cancel()
        activeChatTracker?.clearPeer(_state.value.peer.peerId)
        voiceRecorder?.releaseAll()
        voicePlayback?.stop()
        super.onCleared()
    }

    class Factory(
        private val peerId: String,
        private val currentUserId: String,
        private val peerTitle: String,
        private val peerAvatarKey: String?,
        private val repository: DmRepository,
        private val e2eeRepository: E2eeRepository?,
        private val onSessionInvalid: () -> Unit,
        private val e2eeMediaRepository: E2eeMediaRepository? = null,
        private val imageExportHelper: DmImageExportHelper? = null,
        private val sendRepository: DmSendRepository? = null,
        private val mediaSendRepository: DmMediaSendRepository? = null,
        private val contentResolver: ContentResolver? = null,
        private val accountLevel: String? = null,
        private val accountPremium: Boolean = false,
        private val realtime: LorroliaRealtimeClient? = null,
        private val rest: LorroliaRest? = null,
        private val activeChatTracker: DmActiveChatTracker? = null,
        private val onOptimisticDialogPreview: ((peerId: String, previewText: String, createdAtIso: String?) -> Unit)? = null,
        private val voiceRecorder: VoiceRecorder? = null,
        private val voicePlayback: VoicePlaybackController? = null,
        private val voiceTempStore: VoiceRecordingTempStore? = null,
    ) : ViewModelProvider.Factory {
        /**
         * Builds the chat ViewModel only for a class it is assignable to, passing every argument
         * through; any other class throws.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(DmChatViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return DmChatViewModel(
                    peerId = peerId,
                    currentUserId = currentUserId,
                    peerTitle = peerTitle,
                    peerAvatarKey = peerAvatarKey,
                    repository = repository,
                    e2eeRepository = e2eeRepository,
                    onSessionInvalid = onSessionInvalid,
                    e2eeMediaRepository = e2eeMediaRepository,
                    imageExportHelper = imageExportHelper,
                    sendRepository = sendRepository,
                    mediaSendRepository = mediaSendRepository,
                    contentResolver = contentResolver,
                    accountLevel = accountLevel,
                    accountPremium = accountPremium,
                    realtime = realtime,
                    activeChatTracker = activeChatTracker,
                    onOptimisticDialogPreview = onOptimisticDialogPreview,
                    voiceRecorder = voiceRecorder,
                    voicePlayback = voicePlayback,
                    voiceTempStore = voiceTempStore,
                    rest = rest,
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
    }


    companion object {
        private const val PEER_TYPING_TTL_MS = 4500L
        private const val TYPING_AUTO_STOP_MS = 3000L
        private const val TYPING_DEBOUNCE_MS = 300L
        private const val TYPING_THROTTLE_MS = 2500L
        /**
         * Formats local times as 24-hour hours and minutes, for example 14:05; enqueueSend uses it
         * for the time text of a pending row.
         */
        internal val TIME_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm", Locale.forLanguageTag("ru"))
    }
}

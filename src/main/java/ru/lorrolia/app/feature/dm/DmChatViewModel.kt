package ru.lorrolia.app.feature.dm

import android.content.ContentResolver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.format.DateTimeFormatter
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.dm.DmMediaSendRepository
import ru.lorrolia.app.data.dm.DmMessageDto
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.dm.DmRepository
import ru.lorrolia.app.data.dm.DmSendRepository
import ru.lorrolia.app.data.e2ee.E2eeRepository
import ru.lorrolia.app.data.e2ee.media.E2eeMediaRepository
import ru.lorrolia.app.data.realtime.DmActiveChatTracker
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.voice.VoicePlaybackController
import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase
import ru.lorrolia.app.data.voice.VoiceRecordingTempStore

internal class DmChatViewModel(
    private val peerId: String,
    private val currentUserId: String,
    private val peerTitle: String,
    /** Ключ аватара собеседника; пустой считается отсутствующим. */
    private val peerAvatarKey: String?,
    private val repository: DmRepository,
    private val e2eeRepository: E2eeRepository?,
    /** Вызывается, когда сессия больше недействительна. */
    private val onSessionInvalid: () -> Unit,
    /** E2EE-медиа; `null` — без медиа-пути. */
    private val e2eeMediaRepository: E2eeMediaRepository? = null,
    /** Экспорт расшифрованной картинки. */
    private val imageExportHelper: DmImageExportHelper? = null,
    /** Отправка текстовых сообщений; `null` — режим только для чтения. */
    private val sendRepository: DmSendRepository? = null,
    /** Отправка вложений; `null` — без отправки медиа. */
    private val mediaSendRepository: DmMediaSendRepository? = null,
    /** Источник байтов `content://` для вложений композера. */
    private val contentResolver: ContentResolver? = null,
    /** Уровень аккаунта для гейта медиа в композере. */
    private val accountLevel: String? = null,
    /** Флаг премиума аккаунта. */
    private val accountPremium: Boolean = false,
    /** Канал событий реалтайма; `null` — чистый REST-режим. */
    private val realtime: LorroliaRealtimeClient? = null,
    /** Регистрация открытого диалога. */
    private val activeChatTracker: DmActiveChatTracker? = null,
    /** Локальное превью списка диалогов для собственного отправленного сообщения. */
    private val onOptimisticDialogPreview: ((conversationId: String, key: String, previewText: String) -> Unit)? = null,
    private val voiceRecorder: VoiceRecorder? = null,
    private val voicePlayback: VoicePlaybackController? = null,
    private val voiceTempStore: VoiceRecordingTempStore? = null,
    private val rest: LorroliaRest? = null,
) : ViewModel() {

    // Шапка строится из переданных заголовка и аватара; пустой заголовок заменяется id собеседника.
    private val _state = MutableStateFlow(
        DmChatUiState(
            peer = DmPeerHeader(
                userId = DmMessageMapper.normalizeId(peerId),
                name = peerTitle.trim().ifEmpty { DmMessageMapper.normalizeId(peerId) },
                avatarKey = peerAvatarKey?.trim()?.takeIf { it.isNotEmpty() },
            ),
            currentUserId = DmMessageMapper.normalizeId(currentUserId),
        ),
    )
    /**
     * Read-only view of _state for the UI. All changes go through _state.update.
     */
    val state: StateFlow<DmChatUiState> = _state.asStateFlow()

    private var screenActive: Boolean = false
    private var initialStarted: Boolean = false

    /** Исходные сообщения по id. */
    private val rawById = LinkedHashMap<String, DmMessageDto>()

    private var olderJob: Job? = null
    /** Счётчик токенов прокрутки к низу. */
    private var followBottomTokenSeq: Long = 0L
    /** Счётчик токенов прокрутки к сообщению. */
    private var scrollTokenSeq: Long = 0L
    private var lastReadBoundary: String? = null

    /** Фоновые задачи медиа по id сообщения. */
    private val mediaJobs = HashMap<String, Job>()

    /** Задачи отправки по локальному ключу сообщения. */
    internal val sendJobs = HashMap<String, Job>()

    /** Флаги кооперативной отмены операций с медиа по ключу сообщения. */
    internal val mediaOpCancel = ConcurrentHashMap<String, AtomicBoolean>()

    /** Время последней публикации прогресса. */
    private var lastProgressEmitAt: Long = 0L

    // ---- Реалтайм ----

    private var peerTypingTtlJob: Job? = null
    private var typingDebounceJob: Job? = null
    private var typingAutoStopJob: Job? = null
    /** Отправлен ли `typing_start` собеседнику. */
    private var typingStartSent: Boolean = false
    /** Время последнего `typing_start` для throttle. */
    private var lastTypingStartAt: Long = 0L

    init {
        // Runs before loadInitial so the media repository already has the account set when the
        // history load starts.
        e2eeMediaRepository?.setAccount(currentUserId)
        loadInitial()
        collectRealtime()
        collectVoice()
        // Skips the first emission because loadInitial already ran above, so only later identity
        // revisions reload the history and the opening load is not repeated.
        e2eeRepository?.historicalIdentityRevision?.let { revision ->
            viewModelScope.launch {
                // Смена исторической идентичности E2EE — перечитываем историю.
                revision.drop(1).collect { loadInitial() }
            }
        }
    }

    private fun collectVoice() {
        val recorder = voiceRecorder ?: return
        viewModelScope.launch {
            recorder.phase.collect { ph ->
                publishVoiceComposer(ph)
            }
        }
        // Ticks of elapsed time, levels and the cancel hint do not carry the phase, so each one
        // republishes with the recorder's current phase.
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
                pb.state.collect { vps ->
                    _state.update { it.copy(voicePlaybackState = vps) }
                }
            }
        }
    }

    /**
     * Only the phase comes from the caller. Elapsed time, levels and the cancel hint are read from
     * the recorder at call time, so each collector below publishes a state built from all four
     * current values.
     */
    private fun publishVoiceComposer(ph: VoiceRecorderPhase) {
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
        if (granted) {
            _state.update { it.copy(composerError = null) }
            return
        }
        _state.update {
            it.copy(
                composerError = "Нет доступа к микрофону",
                voiceComposer = DmVoiceComposerPhase.Error("Нет доступа к микрофону"),
            )
        }
        // After 1800 ms the phase returns to Idle only if it is still Error, so a phase set in the
        // meantime, such as a new recording, is kept. composerError is not cleared here.
        viewModelScope.launch {
            delay(1800)
            if (_state.value.voiceComposer is DmVoiceComposerPhase.Error) {
                _state.update { it.copy(voiceComposer = DmVoiceComposerPhase.Idle) }
            }
        }
    }

    fun onVoiceRecordStart() {
        val recorder = voiceRecorder ?: return
        // Recording starts only from an empty composer: no selected attachments and no non-blank
        // text.
        if (_state.value.selectedAttachments.isNotEmpty()) return
        if (_state.value.composerText.isNotBlank()) return
        // The outgoing typing indicator is stopped because the composer switches to voice input.
        stopOutgoingTyping()
        viewModelScope.launch {
            // The previous preview is dropped before the new recording starts: playback is
            // stopped, its temp file is deleted if a store exists, and the pending state and
            // discard dialog are cleared.
            val pending = _state.value.pendingVoice
            voicePlayback?.stop()
            if (pending != null && voiceTempStore != null) voiceTempStore.delete(pending.tempUri)
            _state.update { it.copy(pendingVoice = null, showVoiceDiscardDialog = false) }
            recorder.start()
        }
    }

    /** Фиксирует запись и снимает подсказку отмены. */
    fun onVoiceRecordLock() {
        // With no recorder, locking does nothing.
        voiceRecorder ?: return
        voiceRecorder.isLocked = true
        // A locked recording can no longer be cancelled by the gesture, so the hint is cleared.
        voiceRecorder.setCancelHint(false)
    }

    fun onVoiceCancelHint(hint: Boolean) {
        voiceRecorder?.setCancelHint(hint)
    }

    /** Отпустили кнопку записи — останавливаем запись в превью. */
    fun onVoiceRecordRelease() {
        // stopToPreview runs in viewModelScope and is cancelled together with the ViewModel.
        viewModelScope.launch {
            voiceRecorder?.stopToPreview()
        }
    }

    fun onVoiceRecordCancel() {
        // Playback stops after the recorder has cancelled.
        viewModelScope.launch {
            voiceRecorder?.cancel()
            voicePlayback?.stop()
        }
    }

    companion object {
        private const val PEER_TYPING_TTL_MS = 4500L
        private const val TYPING_AUTO_STOP_MS = 3000L
        private const val TYPING_DEBOUNCE_MS = 300L
        private const val TYPING_THROTTLE_MS = 2500L
        /**
         * A 24-hour clock with zero padding, so 9:05 in the evening is shown as 21:05.
         */
        private val TIME_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm", Locale.forLanguageTag("ru"))
    }
}

package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioTrack
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceForcedEvent
import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult

class AdvancedVoiceSessionManager(
    private val realtime: LorroliaRealtimeClient,
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val peers: VoicePeerMap<AdvancedVoicePeerSession>,
    private val _ui: MutableStateFlow<AdvancedVoiceSessionUi>,
    private val peerVolumes: Map<String, Int>,
    private val speakingDetector: VoiceSpeakingDetector,
) {
    companion object

    private var identity: VoiceSessionIdentity? = null
    private var localAudioTrack: AudioTrack? = null

    private var localMuted = false
    private var mutedBeforeDeafen = false
    private var localDeafened = false
    private var localSpeaking = false
    private var lastLocalMicChangeAtMs = 0L
    private var pttMode = false
    private var pttHeld = false

    // In push-to-talk mode the mic stays closed while the key is not held.
    private fun micMuted(): Boolean = localMuted || (pttMode && !pttHeld)

    fun onPermissionResult(granted: Boolean) {
        if (granted) {
            VoiceTopicDiag.log("ADV_VOICE_PERMISSION_GRANTED")
            val id = identity ?: return
            scope.launch {
                startSession(id = id, replaceExisting = false)
            }
        } else {
            VoiceTopicDiag.log("ADV_VOICE_PERMISSION_DENIED")
            _ui.value = _ui.value.copy(
                connection = AdvancedVoiceConnectionUi.Error,
                warning = "Нет микрофона",
                hint = "Нужен доступ к микрофону для голосового канала. Разрешите RECORD_AUDIO в настройках приложения.",
            )
        }
    }

    fun markRequestingPermission() {
        VoiceTopicDiag.log("ADV_VOICE_PERMISSION_REQUEST")
        _ui.value = _ui.value.copy(
            connection = AdvancedVoiceConnectionUi.RequestingPermission,
            warning = "Запрос микрофона…",
        )
    }

    fun setMuted(muted: Boolean) {
        scope.launch {
            // Runs under the mutex so mute, deafen and forced moderator changes apply one at a
            // time and never interleave their flag updates.
            mutex.withLock {
                lastLocalMicChangeAtMs = System.currentTimeMillis()
                // The local track and detector are updated before the identity check, so muting
                // still takes effect with no active session; sounds and server events happen only
                // once identity is set.
                applyLocalMuteLocked(muted)
                val id = identity ?: return@launch
                getRoomSounds().play(if (muted) "micOff" else "micOn")
                VoiceTopicDiag.log("ADV_VOICE_MUTE", "muted=$muted")
                realtime.emitVoiceMute(id.chatId, id.topicId, muted) { ack ->
                    if (!muted && ack is VoiceSimpleAckResult.Rejected) {
                        scope.launch { restoreMuteAfterRejection(ack) }
                    }
                }
                if (muted) {
                    realtime.emitVoiceSpeaking(id.chatId, id.topicId, false)
                }
                _ui.value = _ui.value.copy(
                    muted = muted,
                    participants = _ui.value.participants.map { p ->
                        if (p.isLocalSession) {
                            p.copy(
                                muted = muted,
                                speaking = if (muted) false else p.speaking,
                            )
                        } else {
                            p
                        }
                    },
                )
            }
        }
    }

    fun toggleMute() {
        // While deafened and muted, unmuting goes through undeafen, which restores the mute state
        // saved before deafening instead of setting it directly.
        if (_ui.value.deafened && _ui.value.muted) {
            toggleDeafen()
            return
        }
        setMuted(!_ui.value.muted)
    }

    /**
     * Expects the mutex to be held. localMuted is the user's choice; the track follows micMuted(),
     * so in push-to-talk mode it stays disabled while the key is up even if muted is false.
     */
    private fun applyLocalMuteLocked(muted: Boolean) {
        localMuted = muted
        runCatching {
            localAudioTrack?.setEnabled(!micMuted())
        }
        speakingDetector.setMuted(micMuted())
        if (muted) {
            localSpeaking = false
        }
        _ui.value = _ui.value.copy(
            muted = muted,
            participants = _ui.value.participants.map { p ->
                if (p.isLocalSession) {
                    p.copy(
                        muted = muted,
                        speaking = if (muted) false else p.speaking,
                    )
                } else {
                    p
                }
            },
        )
    }

    fun toggleDeafen() {
        scope.launch {
            mutex.withLock {
                val nextDeafened = !localDeafened
                lastLocalMicChangeAtMs = System.currentTimeMillis()
                getRoomSounds().play(if (nextDeafened) "soundOff" else "soundOn")

                if (nextDeafened) {
                    // Saved before applyLocalMuteLocked(true) overwrites localMuted, so
                    // undeafening can restore the earlier choice.
                    mutedBeforeDeafen = localMuted
                    applyDeafenLocked(true)
                    applyLocalMuteLocked(true)
                } else {
                    applyDeafenLocked(false)
                    applyLocalMuteLocked(mutedBeforeDeafen)
                }

                val id = identity ?: return@launch
                if (nextDeafened) {
                    realtime.emitVoiceDeafen(id.chatId, id.topicId, true)
                } else {
                    // Captured now because mutedBeforeDeafen may change before the acknowledgement
                    // arrives.
                    val targetMuted = mutedBeforeDeafen
                    // The mute state is sent only after the server accepts the undeafen; on
                    // rejection the deafen rollback runs instead and no mute event is sent.
                    realtime.emitVoiceDeafen(id.chatId, id.topicId, false) { ack ->
                        if (ack is VoiceSimpleAckResult.Rejected) {
                            scope.launch { restoreDeafenAfterRejection(ack, targetMuted) }
                        } else {
                            realtime.emitVoiceMute(id.chatId, id.topicId, targetMuted) { muteAck ->
                                if (!targetMuted && muteAck is VoiceSimpleAckResult.Rejected) {
                                    scope.launch { restoreMuteAfterDeafenRejection(muteAck) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private suspend fun applyVoiceForced(event: VoiceForcedEvent) {
        mutex.withLock {
            // Only the first matching branch runs: a release wins over deafened, and deafened wins
            // over muted.
            when {
                event.released == "unmute" -> {
                    // The mic is not reopened here; the user has to unmute.
                    showNotice("Модератор разрешил вам говорить. Включите микрофон, когда будете готовы")
                }
                event.released == "undeafen" -> {
                    applyDeafenLocked(false)
                    showNotice("Модератор вернул вам звук")
                }
                event.deafened -> {
                    // Only saved on the first deafen, so a repeated forced deafen does not replace
                    // the user's choice with the forced mute.
                    if (!localDeafened) mutedBeforeDeafen = localMuted
                    applyDeafenLocked(true)
                    applyLocalMuteLocked(true)
                    showNotice("Модератор отключил вам звук")
                }
                event.muted -> {
                    applyLocalMuteLocked(true)
                    val reason = if (event.reason == "chat_mute") {
                        "Вам запрещено говорить в этом чате"
                    } else {
                        "Модератор выключил вам микрофон"
                    }
                    showNotice(reason)
                }
            }
        }
    }

    private fun applyDeafenLocked(deafened: Boolean) {
        localDeafened = deafened
        applyRemoteAudioAllLocked()
        _ui.value = _ui.value.copy(deafened = deafened)
    }

    private fun applyRemoteAudioAllLocked() {
        peers.values().forEach { session ->
            if (!session.isClosed) {
                applyRemoteAudioLocked(session)
            }
        }
    }

    private fun applyRemoteAudioLocked(session: AdvancedVoicePeerSession) {
        // Per-peer volume is a percentage, defaulting to 100; for example 150 becomes a gain of
        // 1.5.
        val volume = (peerVolumes[session.remoteUserId] ?: 100).toDouble() / 100.0
        session.setRemoteAudio(volume, localDeafened)
    }

    private var reportedWatch: String? = null

    /**
     * Report which screen share is being watched. Repeated calls for the same
     * session and sharer are skipped.
     */
    fun reportWatchedShare(sharerId: String?) {
        val id = identity ?: return
        // The identity's object hash makes a new session report again even for the same sharer; a
        // null sharer uses an empty segment.
        val key = "${System.identityHashCode(id)}|${sharerId ?: ""}"
        if (key == reportedWatch) return
        reportedWatch = key
        realtime.emitVoiceWatch(id.chatId, id.topicId, sharerId)
    }
}

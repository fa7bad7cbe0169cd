package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceSimpleAckResult

/**
 * Состояние голосовой комнаты расширенного канала.
 *
 * Хранит сессии участников и синхронизирует настройки голоса с сервером.
 */
class AdvancedVoiceSessionManager(
    private val appContext: Context,
    private val realtime: LorroliaRealtimeClient
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs a
     * launch inline when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serialises every state change. Methods ending in Locked expect this lock to be held.
     */
    private val mutex = Mutex()
    internal val _ui = MutableStateFlow(AdvancedVoiceSessionUi())

    internal var identity: VoiceSessionIdentity? = null
    internal val peers = VoicePeerMap<AdvancedVoicePeerSession>()
    private val peerVolumes = mutableMapOf<String, Int>()
    private var localMuted = false
    private var speakerOn = false
    private var pttMode = false
    private var pttHeld = false
    private var audioRoute: VoiceAudioRouteHelper? = null

    fun setPeerVolume(userId: String, percent: Int) {
        // Normalised so the key matches the ids used in peers.
        val id = VoiceNegotiation.normalizeId(userId)
        // Out-of-range input is clamped, e.g. 150 becomes 100 and -5 becomes 0.
        val value = percent.coerceIn(0, 100)
        scope.launch {
            mutex.withLock {
                peerVolumes[id] = value
                // The volume is stored even when the session is missing or closed. Only an open
                // session gets it applied now.
                peers[id]?.takeIf { !it.isClosed }?.let { session -> applyRemoteAudioLocked(session) }
                _ui.value = _ui.value.copy(peerVolumes = peerVolumes.toMap())
            }
        }
    }

    fun setPttMode(enabled: Boolean) {
        // Only enabling is gated by canPtt, and it is checked before taking the lock. Disabling is
        // always allowed.
        if (enabled && !_ui.value.room.canPtt) {
            showNotice("Рация в этой комнате доступна только модераторам")
            return
        }
        scope.launch {
            mutex.withLock {
                pttMode = enabled
                // Every mode change clears the held state.
                pttHeld = false
                applyLocalMuteLocked(localMuted)
                _ui.value = _ui.value.copy(pttMode = enabled, pttHeld = false)
            }
        }
    }

    fun setPttHeld(held: Boolean) {
        scope.launch {
            mutex.withLock {
                // Ignored outside PTT mode, so no sound and no state change.
                if (!pttMode) return@withLock
                // The sound plays only on a real transition. Repeating the same value stays
                // silent.
                if (pttHeld != held) {
                    roomSounds.play(if (held) "pttOn" else "pttOff")
                }
                pttHeld = held
                applyLocalMuteLocked(localMuted)
                _ui.value = _ui.value.copy(pttHeld = held)
            }
        }
    }

    fun toggleSpeaker() {
        scope.launch {
            mutex.withLock {
                speakerOn = !speakerOn
                audioRoute?.setSpeakerOn(speakerOn)
                _ui.value = _ui.value.copy(speakerOn = speakerOn)
            }
        }
    }

    fun moderate(targetUserId: String, action: String) {
        // Without an identity, the call is dropped silently.
        val id = identity ?: return
        realtime.emitVoiceModerate(
            chatId = id.chatId,
            topicId = id.topicId,
            targetUserId = targetUserId,
            action = action
        ) { result ->
            when (result) {
                VoiceSimpleAckResult.Ok -> Unit
                is VoiceSimpleAckResult.Rejected -> {
                    // Only PERMISSION_DENIED gets local text. Other codes show the server's error
                    // as is.
                    val message = when (result.code) {
                        "PERMISSION_DENIED" -> "Недостаточно прав для этого действия"
                        else -> result.error
                    }
                    showNotice(message)
                }
                else -> showNotice("Нет соединения с сервером")
            }
        }
    }

    fun loadRoomBans(onResult: (List<VoiceRoomBan>?) -> Unit) {
        val id = identity
        // A null result means failure, which is different from an empty list.
        if (id == null) {
            onResult(null)
            return
        }
        realtime.emitDmCall(
            "voice:bans",
            JSONObject()
                .put("chatId", id.chatId)
                .put("topicId", id.topicId)
        ) { res ->
            val bans = if (res != null && res.optBoolean("ok")) {
                // A missing "bans" array yields null, not an empty list.
                res.optJSONArray("bans")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        val o = arr.optJSONObject(i) ?: return@mapNotNull null
                        val userId = o.optString("userId")
                        if (userId.isBlank()) return@mapNotNull null
                        // The name falls back to userId when it is blank or the literal "null".
                        VoiceRoomBan(userId, o.optString("name").takeIf { it.isNotBlank() && it != "null" } ?: userId)
                    }
                }
            } else null
            onResult(bans)
        }
    }

    fun liftRoomBan(userId: String, onDone: (Boolean) -> Unit) {
        val id = identity
        if (id == null) {
            onDone(false)
            return
        }
        realtime.emitDmCall(
            "voice:unban",
            JSONObject()
                .put("chatId", id.chatId)
                .put("topicId", id.topicId)
                .put("targetUserId", userId)
        ) { res -> onDone(res != null && res.optBoolean("ok")) }
    }

    /**
     * Only one notice is kept, so a newer one overwrites the old.
     */
    fun showNotice(message: String) {
        _ui.value = _ui.value.copy(notice = message)
    }

    fun dismissNotice() {
        _ui.value = _ui.value.copy(notice = null)
    }
}

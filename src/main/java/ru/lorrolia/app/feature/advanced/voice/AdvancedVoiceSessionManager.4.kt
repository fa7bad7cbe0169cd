package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.lorrolia.app.data.groupchat.VoiceRoomRepository
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.VoiceRoomPermissions

class AdvancedVoiceSessionManager(
    private val scope: CoroutineScope,
    private val realtime: LorroliaRealtimeClient,
    private val roomRepository: VoiceRoomRepository? = null
) {
    private val _ui = MutableStateFlow(AdvancedVoiceSessionUi())
    private val mutex = Mutex()
    private var identity: VoiceSessionIdentity? = null
    private var localMuted = false
    private var localWebcamOn = false
    private var localScreenSharing = false
    private var cameraController: VoiceCameraController? = null
    @Volatile
    private var webcamToggleInFlight = false
    // ---- Room settings -------------------------------------------------
    suspend fun saveRoomSettings(
        title: String,
        userLimit: Int,
        permissions: VoiceRoomPermissions
    ): String? {
        // Returns a user-facing error message. Null means the settings were saved.
        val id = identity ?: return "Комната закрыта"
        val repository = roomRepository ?: return "Настройки недоступны"
        val error = repository.saveSettings(
            id.chatId,
            id.topicId,
            title,
            userLimit,
            permissions
        )
        // Room info is reloaded only after a successful save.
        if (error == null) refreshRoomInfo(id)
        return error
    }

    private suspend fun refreshRoomInfo(id: VoiceSessionIdentity) {
        val repository = roomRepository ?: return
        val info = repository.load(id.chatId, id.topicId) ?: return
        // load() suspends, so the session may have been closed or replaced meanwhile. Stale room
        // info for an old identity is dropped.
        if (identity != id) return
        mutex.withLock {
            _ui.value = _ui.value.copy(
                room = VoiceRoomUi(
                    isOwner = info.role == "owner",
                    canModerate = info.canModerate,
                    canMuteKick = info.canMuteKick,
                    canSpeak = info.canSpeak,
                    canPtt = info.canPtt,
                    permissions = info.permissions,
                    title = info.title,
                    userLimit = info.userLimit,
                    canEditSettings = info.canEditSettings
                ),
                events = if (info.permissions.showVoiceEvents) info.events else emptyList()
            )
            // When the room takes away speaking rights, force a local mute and report it, so the
            // server and peers see the same state.
            if (!info.canSpeak && !localMuted) {
                applyLocalMuteLocked(true)
                realtime.emitVoiceMute(id.chatId, id.topicId, true)
            }
            enforceRoomPermissionsLocked(id)
        }
    }

    /**
     * Runtime guard for permission changes made while already connected:
     * stops screen sharing or the webcam when the room no longer allows them.
     */
    private fun enforceRoomPermissionsLocked(id: VoiceSessionIdentity) {
        val room = _ui.value.room
        if (localScreenSharing && !room.canUseScreenShare) {
            // Launched instead of called directly because the caller holds mutex, and
            // stopScreenShareAfterRefusal takes the same non-reentrant Mutex, so calling it inline
            // would deadlock.
            scope.launch {
                stopScreenShareAfterRefusal(
                    id,
                    "Демонстрацию экрана в этой комнате могут включать только модераторы"
                )
            }
        }
        // Skipped while a webcam toggle is already in flight.
        if (
            localWebcamOn &&
            !room.canUseCamera &&
            !webcamToggleInFlight
        ) {
            // Runs in its own coroutine, outside the lock held here.
            scope.launch {
                failSafeDisableWebcam(
                    "room_permission",
                    "Камеру в этой комнате могут включать только модераторы"
                )
            }
        }
    }

    private suspend fun stopScreenShareAfterRefusal(
        id: VoiceSessionIdentity,
        message: String
    ) {
        mutex.withLock {
            // State is checked again because sharing may have stopped between the launch and
            // getting the lock.
            if (localScreenSharing) {
                stopScreenShareLocked()
                renegotiateAllPeersLocked()
                emitLocalMediaStateLocked(id)
            }
        }
        // The notice is shown after the lock is released, even if sharing was already off.
        showNotice(message)
    }
    // ---- Webcam --------------------------------------------------------
    fun isWebcamOn(): Boolean = localWebcamOn

    fun isScreenSharing(): Boolean = localScreenSharing

    fun switchCamera() {
        cameraController?.switchCamera { front -> _ui.update { it.copy(frontCamera = front) } }
    }
}

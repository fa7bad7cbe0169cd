/*
 * Keeps at most one live voice session manager and publishes it, with its chat, topic and titles,
 * as a StateFlow. obtain reuses the manager when the chat and topic match. Otherwise it disposes
 * the old manager, creates a new one and starts watching its UI state. The watcher shows any error
 * message as a toast and releases the session on a connection error, but only while
 * roomScreenVisible is false. release acts only on the manager that is currently active, so calls
 * with a replaced manager do nothing.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.lorrolia.app.data.groupchat.VoiceRoomRepository
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

class VoiceSessionHost(private val context: Context) {
    /**
     * Main.immediate keeps the collector and the toast on the main thread, and SupervisorJob stops
     * a failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _active = MutableStateFlow<ActiveVoiceSession?>(null)
    val active: StateFlow<ActiveVoiceSession?> = _active.asStateFlow()

    private var watchJob: Job? = null

    @Volatile
    var roomScreenVisible: Boolean = false

    fun obtain(
        chatId: String,
        topicId: String,
        topicTitle: String,
        groupTitle: String,
        meUserId: String,
        isPremium: Boolean,
        realtime: LorroliaRealtimeClient,
        roomRepository: VoiceRoomRepository?,
    ): AdvancedVoiceSessionManager? {
        val current = _active.value
        // When the chat and topic match, the existing manager comes back without restarting its
        // watcher.
        if (current?.chatId == chatId && current.topicId == topicId) {
            return current.manager
        }
        current?.manager?.dispose()
        val manager = AdvancedVoiceSessionManager(
            context,
            realtime,
            meUserId,
            roomRepository,
            topicTitle,
            isPremium,
        )
        _active.value = ActiveVoiceSession(
            manager,
            chatId,
            topicId,
            topicTitle,
            groupTitle,
        )
        watch(manager)
        return manager
    }

    // Drops the session on a connection error while the room screen is not shown.
    private fun watch(manager: AdvancedVoiceSessionManager) {
        // The previous watcher is cancelled so that only the current manager is observed.
        watchJob?.cancel()
        watchJob = scope.launch {
            manager.ui.collect { ui ->
                if (!roomScreenVisible && ui.connection == AdvancedVoiceConnectionUi.Error) {
                    ui.errorMessage?.let { msg ->
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                    }
                    release(manager)
                }
            }
        }
    }

    fun release(manager: AdvancedVoiceSessionManager) {
        if (_active.value?.manager !== manager) return
        watchJob?.cancel()
        // Clearing the state before dispose means observers never see a disposed manager as
        // active.
        _active.value = null
        manager.dispose()
    }

    fun leaveCurrent() {
        _active.value?.manager?.let { release(it) }
    }
}

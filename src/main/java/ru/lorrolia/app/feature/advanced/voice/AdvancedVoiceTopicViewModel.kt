/*
 * Adapts a shared AdvancedVoiceSessionManager to one voice topic screen, and most actions pass
 * straight through to it. The fixed chatId and topicId are used only when opening a session, which
 * happens on a permission grant or a retry. Permission callbacks are ignored while the connection
 * is in an active or transitional state, so a late callback cannot reopen a live session. Leaving
 * and cancelling a handoff release the manager back to the VoiceSessionHost before the caller's
 * continuation runs.
 */
package ru.lorrolia.app.feature.advanced.voice

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.StateFlow
import ru.lorrolia.app.data.realtime.VoiceRoomPermissions

class AdvancedVoiceTopicViewModel(
    private val host: VoiceSessionHost,
    private val manager: AdvancedVoiceSessionManager,
    private val chatId: String,
    private val topicId: String,
    val topicTitle: String,
    val groupTitle: String,
) : ViewModel() {
    /**
     * The manager's own flow is exposed unchanged, so anyone else holding the same manager sees
     * the same state.
     */
    val ui: StateFlow<AdvancedVoiceSessionUi> = manager.ui

    fun markRequestingPermission() {
        // With a connection of Connected, for example, the request is not marked and the state
        // stays as it is.
        if (!isInSession()) manager.markRequestingPermission()
    }

    /**
     * Any connection value outside these five states counts as not in session.
     */
    private fun isInSession(): Boolean =
        ui.value.connection in
            listOf(
                AdvancedVoiceConnectionUi.Connected,
                AdvancedVoiceConnectionUi.Connecting,
                AdvancedVoiceConnectionUi.Reconnecting,
                AdvancedVoiceConnectionUi.HandoffRequired,
                AdvancedVoiceConnectionUi.Leaving,
            )

    fun onPermissionResult(granted: Boolean) {
        if (isInSession()) return
        // A grant opens this chat and topic, and a denial is passed to the manager as false.
        if (granted) manager.open(chatId, topicId) else manager.onPermissionResult(false)
    }

    /**
     * This path skips the in-session check that onPermissionResult applies.
     */
    fun retryJoin() = manager.open(chatId, topicId)

    fun toggleMute() = manager.toggleMute()

    fun toggleDeafen() = manager.toggleDeafen()

    fun toggleSpeaker() = manager.toggleSpeaker()

    fun setPttMode(enabled: Boolean) = manager.setPttMode(enabled)

    fun setPttHeld(held: Boolean) = manager.setPttHeld(held)

    fun setPeerVolume(userId: String, percent: Int) = manager.setPeerVolume(userId, percent)

    fun reportWatchedShare(sharerId: String?) = manager.reportWatchedShare(sharerId)

    fun moderate(userId: String, action: String) = manager.moderate(userId, action)

    /**
     * When the manager delivers null, the caller receives an empty list.
     */
    fun loadRoomBans(onResult: (List<VoiceRoomBan>) -> Unit) = manager.loadRoomBans { onResult(it.orEmpty()) }

    fun liftRoomBan(
        userId: String,
        onDone: (Boolean) -> Unit,
    ) = manager.liftRoomBan(userId, onDone)

    fun dismissNotice() = manager.dismissNotice()

    fun showNotice(message: String) = manager.showNotice(message)

    suspend fun saveRoomSettings(
        title: String,
        userLimit: Int,
        permissions: VoiceRoomPermissions,
    ): String? = manager.saveRoomSettings(title, userLimit, permissions)

    fun toggleWebcam(): Boolean = manager.toggleWebcam()

    fun switchCamera() = manager.switchCamera()

    fun dismissCameraUserMessage() = manager.dismissCameraUserMessage()

    suspend fun collectVideoQualityDiagText(): String = manager.collectVideoQualityDiagText()

    fun toggleScreenShare(projectionResultIntent: Intent?): Boolean =
        manager.toggleScreenShare(projectionResultIntent)

    fun isWebcamOn(): Boolean = manager.isWebcamOn()

    fun isScreenSharing(): Boolean = manager.isScreenSharing()

    fun confirmHandoff() = manager.confirmHandoff()

    /**
     * The host release and then both wait until the manager invokes its completion callback.
     */
    fun cancelHandoff(then: () -> Unit) {
        manager.cancelHandoff {
            host.release(manager)
            then()
        }
    }

    fun leave(then: () -> Unit) {
        // The host gets the manager back only after the manager calls this completion, and the
        // caller's then runs last.
        manager.leave(reason = "user") {
            host.release(manager)
            then()
        }
    }

    /**
     * The session keeps running only when it is Connected, Connecting or Reconnecting. Any other
     * state, including HandoffRequired, goes through leave, so then runs after the release.
     */
    fun back(then: () -> Unit) {
        when (ui.value.connection) {
            AdvancedVoiceConnectionUi.Connected,
            AdvancedVoiceConnectionUi.Connecting,
            AdvancedVoiceConnectionUi.Reconnecting,
            -> then()
            else -> leave(then)
        }
    }

    class Factory(
        private val host: VoiceSessionHost,
        private val obtainManager: () -> AdvancedVoiceSessionManager,
        private val chatId: String,
        private val topicId: String,
        private val topicTitle: String,
        private val groupTitle: String,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // If the requested class cannot be assigned, require throws IllegalArgumentException.
            require(modelClass.isAssignableFrom(AdvancedVoiceTopicViewModel::class.java)) {
                "Unknown ViewModel: ${modelClass.name}"
            }
            // obtainManager is called again on every create call.
            return AdvancedVoiceTopicViewModel(
                host = host,
                manager = obtainManager(),
                chatId = chatId,
                topicId = topicId,
                topicTitle = topicTitle,
                groupTitle = groupTitle,
            ) as T
        }
    }
}

/*
 * Holds one immutable snapshot of a voice session's screen state: connection, participants, local
 * audio and camera flags, the screen-share stage, chat and topic context, room events and per-key
 * volumes.
 */
package ru.lorrolia.app.feature.advanced.voice

import org.webrtc.VideoTrack
import ru.lorrolia.app.data.realtime.VoiceRoomEvent

/**
 * Every property has a default, so a no-argument instance starts idle, unmuted, not deafened, with
 * the front camera selected, the speaker on and no error. Because it is a data class, equals and
 * copy cover all fields, including the lists, the map and the stage VideoTrack.
 */
data class AdvancedVoiceSessionUi(
    val connection: AdvancedVoiceConnectionUi = AdvancedVoiceConnectionUi.Idle,
    val participants: List<AdvancedVoiceUiParticipant> = emptyList(),
    val muted: Boolean = false,
    val webcamOn: Boolean = false,
    val localCameraFront: Boolean = true,
    val screenSharing: Boolean = false,
    val screenStageUserId: String? = null,
    val screenStageDisplayName: String? = null,
    val screenStageTrack: VideoTrack? = null,
    val statusText: String = "",
    val errorMessage: String? = null,
    val chatId: String = "",
    val topicId: String = "",
    val handoffPending: Boolean = false,
    val localCameraFirstFrame: Boolean = false,
    val localCameraError: String? = null,
    val cameraUserMessage: String? = null,
    val deafened: Boolean = false,
    val pttMode: Boolean = false,
    val pttHeld: Boolean = false,
    val speakerOn: Boolean = true,
    val notice: String? = null,
    val room: VoiceRoomUi = VoiceRoomUi(),
    val events: List<VoiceRoomEvent> = emptyList(),
    val volumes: Map<String, Int> = emptyMap(),
)

/*
 * Runs 12 seconds after a join attempt and settles that attempt only if the attempt, epoch and
 * identity are still current and VoiceConnectTimeoutPolicy agrees. With no remote participants the
 * UI becomes Connected. If any peer connection is already CONNECTED, it stops. Otherwise it tears
 * the session down under the mutex and shows Error.
 */
package ru.lorrolia.app.feature.advanced.voice

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.webrtc.PeerConnection
import ru.lorrolia.app.core.debug.VoiceTopicDiag

internal suspend fun AdvancedVoiceSessionManager.awaitConnectTimeout(
    attemptId: Long,
    epoch: Long,
    id: VoiceSessionIdentity,
) {
    delay(12000L)
    // Each stale check logs and returns, so a newer attempt, epoch or identity is never affected.
    if (attemptId != activeJoinAttemptId) {
        VoiceTopicDiag.log("ADV_VOICE_TIMEOUT_STALE_IGNORED", "attemptId=$attemptId activeAttemptId=$activeJoinAttemptId")
        return
    }
    if (epoch != sessionEpoch.get() || identity != id) {
        VoiceTopicDiag.log("ADV_VOICE_TIMEOUT_STALE_IGNORED", "attemptId=$attemptId reason=epoch_or_identity")
        return
    }
    val snap = _ui.value
    VoiceTopicDiag.log(
        "ADV_VOICE_TRACE_13_TIMEOUT_FIRE",
        "attemptId=$attemptId activeAttemptId=$activeJoinAttemptId uiState=${snap.connection}",
    )
    if (!VoiceConnectTimeoutPolicy.shouldFireTimeout(
            attemptId,
            activeJoinAttemptId,
            snap.connection,
        )
    ) {
        VoiceTopicDiag.log("ADV_VOICE_TIMEOUT_STALE_IGNORED", "attemptId=$attemptId reason=state_${snap.connection}")
        return
    }

    // Remote peers exclude the local session and the own normalized user id, and are deduplicated
    // by userId.
    val myId = VoiceNegotiation.normalizeId(meUserId)
    val remotePeerDiag = snap.participants
        .filter { !it.isLocalSession && VoiceNegotiation.normalizeId(it.userId) != myId }
        .map { it.userId }
        .distinct()
    if (remotePeerDiag.isEmpty()) {
        // coerceAtLeast(1) makes an empty participant list still show a count of 1.
        _ui.value = snap.copy(
            connection = AdvancedVoiceConnectionUi.Connected,
            notice = "В канале · ${(snap.participants.size).coerceAtLeast(1)}",
        )
        VoiceTopicDiag.log("ADV_VOICE_SESSION_CONNECTED", "attemptId=$attemptId reason=timeout_solo")
        return
    }
    val established = peers.values.any { it.pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED }
    if (established) return

    VoiceTopicDiag.log("ADV_VOICE_CONNECT_TIMEOUT", "attemptId=$attemptId remotePeers=${remotePeerDiag.size}")
    VoiceTopicDiag.log("ADV_VOICE_TIMEOUT_CLEANUP_START", "attemptId=$attemptId")
    mutex.withLock {
        // Rechecked under the lock, since another attempt may have started while waiting for it.
        if (attemptId != activeJoinAttemptId) {
            VoiceTopicDiag.log("ADV_VOICE_TIMEOUT_STALE_IGNORED", "attemptId=$attemptId activeAttemptId=$activeJoinAttemptId")
            return@withLock
        }
        val wasJoined = joinedServer
        teardownLocked("connect_timeout", wasJoined)
        if (wasJoined) {
            VoiceTopicDiag.log("ADV_VOICE_TIMEOUT_LEAVE_SENT", "attemptId=$attemptId")
        }
        // Cleared only after teardown, which receives the previous joined flag.
        identity = null
        joinedServer = false
    }
    VoiceTopicDiag.log("ADV_VOICE_TIMEOUT_CLEANUP_DONE", "attemptId=$attemptId")
    // Copies snap taken before the lock, so other fields keep their earlier values.
    _ui.value = snap.copy(
        connection = AdvancedVoiceConnectionUi.Error,
        participants = emptyList(),
        notice = "Таймаут",
        errorMessage = "Не удалось установить аудиосвязь. Попробуйте ещё раз.",
    )
}

package ru.lorrolia.app.feature.advanced.voice

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.PeerConnection
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.realtime.VoiceChannelUpdatedEvent

class AdvancedVoiceSessionManager(
    private val appContext: Context,
    private val meUserId: String,
) {
    private val mutex: Mutex = Mutex()

    @Volatile
    private var activeJoinAttemptId: Long = 0L

    private val peers: VoicePeerMap<AdvancedVoicePeerSession> = VoicePeerMap()

    private var cameraController: VoiceCameraController? = null

    private var screenShareController: VoiceScreenShareController? = null

    private var soundRoster: Map<String, SoundState>? = null

    private var lastLocalMicChangeAtMs: Long = 0L

    private var localClientId: String? = null

    private var localDeafened: Boolean = false

    private var localMuted: Boolean = false

    private var localScreenSharing: Boolean = false

    private var localSpeaking: Boolean = false

    private var localWebcamOn: Boolean = false

    private var mutedBeforeDeafen: Boolean = false

    @Volatile
    private var lastRemoteOtherUserIds: List<String> = emptyList()

    private val remoteMediaStates: MutableMap<String, RemoteMediaState> = HashMap()

    private val roomSounds: VoiceRoomSounds by lazy { VoiceRoomSounds(appContext) }

    private fun noteRoomChanges(event: VoiceChannelUpdatedEvent) {
        val me = VoiceNegotiation.normalizeId(meUserId)
        // With duplicate user ids, associate keeps the last session's state.
        val next: Map<String, SoundState> =
            event.participants.associate { p ->
                VoiceNegotiation.normalizeId(p.userId) to
                    SoundState(p.webcamOn, p.screenSharing, p.muted)
            }
        val previous: Map<String, SoundState>? = soundRoster
        soundRoster = next

        // The first roster after joining has no baseline, so it plays only the join sound and
        // records the state.
        if (previous == null) {
            roomSounds.play("join")
            return
        }

        // At most one sound per roster update: the first change found wins.
        for ((userId, state) in next) {
            val prev = previous[userId]
            if (prev == null) {
                // Own arrival is not announced again, and own mic changes never sound, but own
                // camera and share changes do.
                if (userId != me) {
                    roomSounds.play("join")
                    return
                }
                continue
            }
            if (state.share != prev.share) {
                roomSounds.play(
                    if (state.share) "shareOn" else "shareOff",
                )
                return
            }
            if (state.camera != prev.camera) {
                roomSounds.play(
                    if (state.camera) "cameraOn" else "cameraOff",
                )
                return
            }
            if (userId != me && state.muted != prev.muted) {
                roomSounds.play(
                    if (state.muted) "micOff" else "micOn",
                )
                return
            }
        }

        // Departures sound only if no join or media change was found above.
        for (userId in previous.keys) {
            if (userId !in next && userId != me) {
                roomSounds.play("leave")
                break
            }
        }
    }

    /**
     * Acts only when the local client id is known and matches a roster entry; with no client id
     * the search finds nothing and the method returns.
     */
    private suspend fun applyModeratorDecisionsFromRoster(event: VoiceChannelUpdatedEvent) {
        val clientId = localClientId?.trim().orEmpty()
        val me =
            event.participants.firstOrNull { clientId.isNotEmpty() && VoiceNegotiation.normalizeId(it.clientId) == clientId }
                ?: return
        // Roster mute/deafen is ignored within 3 s of a local mic change.
        if (System.currentTimeMillis() - lastLocalMicChangeAtMs < 3_000L) return
        mutex.withLock {
            // Deafen is checked first and mutes as well, so a roster entry that is both deafened
            // and muted yields one notice. Both branches only turn mute or deafen on; the roster
            // never clears them here.
            if (me.deafened && !localDeafened) {
                // Recorded before muting, so the pre-deafen mic state is not lost to the forced
                // mute below.
                mutedBeforeDeafen = localMuted
                applyDeafenLocked(true)
                applyLocalMuteLocked(true)
                showNotice("Модератор отключил вам звук")
            } else if (me.muted && !localMuted) {
                applyLocalMuteLocked(true)
                showNotice("Модератор выключил вам микрофон")
            }
        }
    }

    internal suspend fun onRoster(event: VoiceChannelUpdatedEvent) {
        val me = VoiceNegotiation.normalizeId(meUserId)
        val myClientId = localClientId?.trim().orEmpty()

        VoiceTopicDiag.log(
            "ADV_VOICE_PRESENCE_SNAPSHOT",
            "sessionCount=${event.sessionCount} uniqueUsers=${event.uniqueUserCount}",
        )

        val unsorted = event.participants.map { p ->
            val userId = VoiceNegotiation.normalizeId(p.userId)
            val clientId = p.clientId
            val sessionKey = p.sessionKey
            // The local session is matched by client id, then by session key, and
            // by user id only when this user has a single session in the roster.
            val isMe = when {
                // An entry with a non-blank client id is decided by that id alone and never falls
                // through to the session key or user id.
                myClientId.isNotEmpty() && !clientId.isNullOrBlank() ->
                    VoiceNegotiation.normalizeId(clientId) == myClientId
                myClientId.isNotEmpty() && sessionKey == myClientId -> true
                // The count spans the whole roster, so with two sessions of this user neither
                // matches by user id.
                userId == me -> event.participants.count { VoiceNegotiation.normalizeId(it.userId) == me } <= 1
                else -> false
            }
            VoiceTopicDiag.log(
                "ADV_VOICE_PARTICIPANT_UPSERT",
                "userId=$userId sessionKey=$sessionKey isLocal=$isMe",
            )
            // Local speaking comes from local state, so a muted local mic never shows as speaking.
            val speaking = if (isMe) localSpeaking && !localMuted else p.speaking && !p.muted
            AdvancedVoiceUiParticipant(
                userId = userId,
                sessionKey = sessionKey,
                nickname = p.nickname?.takeIf { it.isNotBlank() }
                    ?: p.displayId?.takeIf { it.isNotBlank() }
                    ?: userId,
                muted = if (isMe) localMuted else p.muted,
                speaking = speaking,
                isLocalSession = isMe,
                profileAvatarKey = p.profileAvatarKey,
                deviceLabel = when {
                    isMe -> "Это устройство"
                    userId == me -> "Другая сессия"
                    else -> null
                },
                lockedMuted = p.lockedMuted,
                lockedDeafened = p.lockedDeafened,
                role = if (p.isOwner) "owner" else p.role,
                webcamOn = if (isMe) localWebcamOn else p.webcamOn,
                screenSharing = if (isMe) localScreenSharing else p.screenSharing,
                watchingUserId = p.watchingUserId,
                webcamTrack = resolveWebcamTrack(userId, isMe),
                screenTrack = resolveScreenTrack(userId, isMe),
            )
        }.sortedWith(
            compareByDescending<AdvancedVoiceUiParticipant> { it.isLocalSession }
                .thenBy { it.nickname.lowercase() }
                .thenBy { it.userId },
        )

        val hasLocal = unsorted.any { it.isLocalSession }
        // Without a matching entry a placeholder local row is put first, so the local user is
        // always listed.
        val uiParticipants = if (hasLocal) {
            unsorted
        } else {
            val selfUserId = me
            listOf(
                AdvancedVoiceUiParticipant(
                    userId = selfUserId,
                    sessionKey = myClientId.ifEmpty { selfUserId },
                    nickname = "Вы",
                    muted = localMuted,
                    speaking = localSpeaking && !localMuted,
                    isLocalSession = true,
                    profileAvatarKey = null,
                    deviceLabel = "Это устройство",
                    webcamOn = localWebcamOn,
                    screenSharing = localScreenSharing,
                    webcamTrack = cameraController?.takeIf { localWebcamOn }?.videoTrack,
                    screenTrack = screenShareController?.takeIf { localScreenSharing }?.videoTrack,
                ),
            ) + unsorted
        }

        for (p in event.participants) {
            val userId = VoiceNegotiation.normalizeId(p.userId)
            // Each session of a user merges into the same entry, so several sessions of one user
            // combine their flags.
            remoteMediaStates[userId] = VoiceVideoClassification.mergeRosterFlags(
                current = remoteMediaStates[userId],
                webcamOn = p.webcamOn,
                screenSharing = p.screenSharing,
            )
        }
        applyModeratorDecisionsFromRoster(event)
        noteRoomChanges(event)

        updateScreenStageFromParticipants(uiParticipants)

        val hasConnectedPeer = peers.values().any { session ->
            !session.isClosed && session.pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED
        }

        // Self is dropped by user id, so other sessions of this user get no peer; distinctBy keeps
        // the first session of each other user.
        val desired = event.participants
            .map { p ->
                DesiredRemotePeer(
                    userId = VoiceNegotiation.normalizeId(p.userId),
                    clientId = VoiceNegotiation.normalizeId(p.clientId),
                )
            }
            .filter { it.userId.isNotEmpty() && it.userId != me }
            .distinctBy { it.userId }

        val remoteOtherUserIds = desired.map { it.userId }
        // Volatile so readers outside the mutex see the latest list.
        lastRemoteOtherUserIds = remoteOtherUserIds

        applyConnectedGate(
            remoteOtherUserIds = remoteOtherUserIds,
            anyPeerConnected = anyPeerMediaReady() || hasConnectedPeer,
            participantsOverride = uiParticipants,
            sessionCount = event.sessionCount,
            attemptId = activeJoinAttemptId,
            source = "roster",
        )
        logLocalUiParticipantState()
        // Peers are synced after the gate, and against the same deduplicated list the gate used.
        syncPeers(desiredRemotes = desired)
        maybeLogPeerMediaHealth(reason = "roster")
    }
}

package ru.lorrolia.app.feature.dm

import android.content.ContentResolver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.dm.DmMediaSendRepository
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.dm.DmReplyResolver
import ru.lorrolia.app.data.dm.DmRepository
import ru.lorrolia.app.data.dm.DmSendRepository
import ru.lorrolia.app.data.e2ee.E2eeRepository
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState
import ru.lorrolia.app.data.e2ee.media.E2eeMediaRepository
import ru.lorrolia.app.data.realtime.DmActiveChatTracker
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.voice.VoicePlaybackController
import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecordingTempStore

class DmChatViewModel(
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
    private val activeChatTracker: DmActiveChatTracker? = null,
    private val onOptimisticDialogPreview: ((peerId: String, lastMessagePreview: String, lastMessageAt: String) -> Unit)? = null,
    private val voiceRecorder: VoiceRecorder? = null,
    private val voicePlayback: VoicePlaybackController? = null,
    private val voiceTempStore: VoiceRecordingTempStore? = null,
    private val rest: LorroliaRest? = null,
) : ViewModel() {
    private var peerTypingTtlJob: Job? = null

    /**
     * Re-maps messages that are still shown as undecryptable from their raw DTOs,
     * e.g. after new keys became available, and updates the E2EE flags.
     */
    private suspend fun rehydrateLockedMessages() {
        // With no raw DTOs kept there is nothing to remap, so this also skips reply resolution and
        // the media snapshot merge.
        if (rawById.isEmpty()) return
        val current = _state.value.messages
        val lockedIds = current
            .filter { it.content is DmMessageContent.EncryptedUnavailable }
            .map { it.id }
            .toSet()
        val updated = if (lockedIds.isEmpty()) {
            current
        } else {
            // UI ids are compared in normalized form, so raw ids are passed through normalizeId
            // before matching.
            val lockedRaw = rawById.values.filter { DmMessageMapper.normalizeId(it.id) in lockedIds }
            if (lockedRaw.isEmpty()) {
                current
            } else {
                val remapped = repository.remapLoaded(lockedRaw, currentUserId).associateBy { it.id }
                // Messages that remapping did not return keep their old model, and the order of
                // the current list is kept.
                current.map { remapped[it.id] ?: it }
            }
        }
        // Replies are resolved even when nothing was remapped, so the list can still change
        // through reply previews alone.
        val resolved = withResolvedReplies(updated)
        // No state is emitted when the list is equal to the current one, so the media snapshot is
        // not merged either.
        if (resolved == current) return
        // lockedBefore counts every unavailable reason, while missingEnvelopeCount counts only
        // MissingDeviceEnvelope.
        val lockedBefore = lockedIds.size
        val missingEnvelopeCount = resolved.count { message ->
            val content = message.content
            content is DmMessageContent.EncryptedUnavailable &&
                content.reason == E2eeUnavailableReason.MissingDeviceEnvelope
        }
        // Some of the previously locked messages could be decrypted now.
        val partlyRecovered = lockedBefore > 0 && missingEnvelopeCount < lockedBefore
        _state.update { state ->
            state.copy(
                messages = resolved,
                listItems = DmMessageMapper.buildListItems(resolved),
                hasMissingDeviceEnvelopes = missingEnvelopeCount > 0,
                missingEnvelopesPartiallyRecovered = partlyRecovered && missingEnvelopeCount > 0,
                e2eeMediaStates = mergeMediaSnapshot(state.e2eeMediaStates),
            )
        }
    }

    private fun withResolvedReplies(messages: List<DmMessageUiModel>): List<DmMessageUiModel> =
        DmReplyResolver.resolveReplyPreviews(
            messages = messages,
            selfId = currentUserId,
            peerTitle = _state.value.peer.title,
        )

    /**
     * A new state for the same mediaId replaces the earlier entry.
     */
    private fun publishMediaState(mediaId: String, mediaState: E2eeMediaLoadState) {
        _state.update { current ->
            current.copy(e2eeMediaStates = current.e2eeMediaStates + (mediaId to mediaState))
        }
    }

    /**
     * Entries from the repository snapshot win over existing ones on the same key. A null
     * repository or an empty snapshot returns current unchanged.
     */
    private fun mergeMediaSnapshot(current: Map<String, E2eeMediaLoadState>): Map<String, E2eeMediaLoadState> {
        val snapshot = e2eeMediaRepository?.snapshotStates().orEmpty()
        if (snapshot.isEmpty()) return current
        return current + snapshot
    }

    /**
     * Stops typing, cancels the peer typing TTL and clears the active-chat peer before the
     * recorder and player are released, all ahead of super.onCleared().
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
        private val onOptimisticDialogPreview: ((peerId: String, lastMessagePreview: String, lastMessageAt: String) -> Unit)? = null,
        private val voiceRecorder: VoiceRecorder? = null,
        private val voicePlayback: VoicePlaybackController? = null,
        private val voiceTempStore: VoiceRecordingTempStore? = null,
    ) : ViewModelProvider.Factory {
        /**
         * isAssignableFrom also accepts a supertype of DmChatViewModel. Any other class throws.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(DmChatViewModel::class.java)) {
                // Arguments are passed by name, so the different parameter order in Factory, with
                // rest before activeChatTracker, has no effect.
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

    companion object
}

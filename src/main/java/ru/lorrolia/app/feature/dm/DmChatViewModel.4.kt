/*
 * Keeps the state of a one-to-one chat screen in a single StateFlow, seeded from saved navigation
 * arguments, and updates it for pinning, forwarding, screen visibility, one-shot UI flags and
 * encrypted media loading. Network, realtime, voice and media work goes through nullable
 * collaborators, and a call whose collaborator is null returns early or does nothing. Pinning
 * posts to the REST client, then re-reads the pinned list to set the pinned id and preview.
 * Encrypted media loads are tracked per trimmed id, both in state and in a job map, so repeated
 * requests don't start duplicate fetches.
 */
package ru.lorrolia.app.feature.dm

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.dm.DmRepository
import ru.lorrolia.app.data.dm.previewText
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState
import ru.lorrolia.app.data.e2ee.media.E2eeMediaRepository
import ru.lorrolia.app.data.realtime.DmActiveChatTracker
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.voice.VoicePlaybackController
import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase
import ru.lorrolia.app.feature.messages.ForwardEnvelope
import ru.lorrolia.app.feature.messages.ForwardTarget
import ru.lorrolia.app.feature.messages.PinnedEntries

class DmChatViewModel(
    savedState: SavedStateHandle,
    private val repository: DmRepository,
    private val e2eeMediaRepository: E2eeMediaRepository?,
    private val realtime: LorroliaRealtimeClient?,
    private val activeChatTracker: DmActiveChatTracker?,
    private val voiceRecorder: VoiceRecorder?,
    private val voicePlayback: VoicePlaybackController?,
    private val rest: LorroliaRest?,
) : ViewModel() {
    /**
     * Holds the last value passed to onScreenActive.
     */
    private var screenActive = false
    /**
     * Missing saved-state keys fall back to empty strings, so the peer id may be empty.
     */
    private val _state =
        MutableStateFlow(
            DmChatUiState(
                peer =
                    DmPeerArg(
                        peerId = savedState["peerId"] ?: "",
                        peerUsername = savedState["peerUsername"] ?: "",
                        peerDisplayName = savedState["peerDisplayName"] ?: "",
                    ),
            ),
        )
    val state: StateFlow<DmChatUiState> = _state
    /**
     * Keyed by trimmed media id. It lets ensureE2eeMedia skip an id whose job is still active, and
     * lets retryE2eeMedia cancel that job.
     */
    private val mediaJobs = HashMap<String, Job>()

    fun togglePin(message: DmMessageUiModel) {
        val rest = this.rest ?: return
        viewModelScope.launch {
            // Read inside the coroutine, so the current pin decides the action. For example, with
            // pinnedMessageId "m1", toggling message m1 posts to messages/m1/unpin, and any other
            // message is pinned instead.
            val pinned = _state.value.pinnedMessageId == message.id
            val path = "messages/${message.id}/${if (pinned) "unpin" else "pin"}"
            val body = JSONObject().put("scope", "dm")
            val resp = rest.post(path, body)
            // A failed request still falls through to refreshPinned, so the pinned fields follow
            // the server's list rather than the attempted change.
            if (!resp.ok) _state.update { it.copy(sendSnack = resp.errorMessage) }
            refreshPinned()
        }
    }
    fun unpinCurrent() {
        val id = _state.value.pinnedMessageId ?: return
        // Does nothing if the pinned message is not among the loaded messages.
        _state.value.messages.firstOrNull { it.id == id }?.let { togglePin(it) }
    }
    private suspend fun refreshPinned() {
        val rest = this.rest ?: return
        val resp =
            rest.get(
                "messages/${_state.value.peer.peerId}/pinned-messages",
            )
        // On a failed fetch the previous pinned id and preview stay unchanged.
        if (!resp.ok) return
        // The result is used as a pair: the pinned message id in first and optional server preview
        // text in second; null means nothing is pinned.
        val first = PinnedEntries.first(resp.json)
        _state.update {
            val m =
                if (first ==
                    null
                ) {
                    null
                } else {
                    it.messages.firstOrNull { msg -> msg.id == first.first }
                }
            it.copy(
                pinnedMessageId = first?.first,
                pinnedPreview =
                    if (first == null) {
                        null
                    } else {
                        // Preview priority is the locally loaded message's mapped text, then the
                        // server's text, then a fixed fallback label.
                        m?.let { x -> DmMessageMapper.previewText(x) } ?: first.second ?: "Закреплённое сообщение"
                    },
            )
        }
    }
    fun forward(
        message: DmMessageUiModel,
        target: ForwardTarget,
    ) {
        // Outgoing messages are attributed with a fixed label instead of the user's own name;
        // incoming ones use the peer's title.
        val payload =
            ForwardEnvelope.build(
                kind = "dm",
                originalMessageId = message.id,
                fromUserId = message.senderId,
                fromDisplayName = if (message.direction is DmMessageDirection.Outgoing) "Вы" else _state.value.peer.title,
                text = DmMessageMapper.previewText(message),
            )
        viewModelScope.launch { forwardTo(target, this@DmChatViewModel, payload) }
    }

    fun onScreenActive(active: Boolean) {
        screenActive = active
        // Going inactive clears the tracked peer by passing null.
        activeChatTracker?.setActivePeer(if (active) _state.value.peer.peerId else null, active)
        if (active) {
            realtime?.emitDeliveredSync(_state.value.peer.peerId)
            // Becoming active marks the chat as delivered and as read up to the latest incoming
            // message.
            emitReadForLatestIncoming()
        } else {
            stopOutgoingTyping()
            // The recorder teardown depends on its phase: an in-progress or preparing recording is
            // cancelled, and a preview is discarded. Playback is stopped in every case.
            viewModelScope.launch {
                when (voiceRecorder?.phase?.value) {
                    is VoiceRecorderPhase.Recording, is VoiceRecorderPhase.Preparing ->
                        voiceRecorder?.cancel()

                    is VoiceRecorderPhase.Preview -> voiceRecorder?.discardPreview()
                    else -> Unit
                }
                voicePlayback?.stop()
            }
        }
    }

    fun consumeSendSnack() {
        _state.update { it.copy(sendSnack = null) }
    }

    fun consumeFollowBottom() {
        _state.update { it.copy(followBottomOnce = null) }
    }

    fun ensureE2eeMedia(
        mediaId: String,
        preferMemoryForPhoto: Boolean = true,
    ) {
        val id = mediaId.trim()
        // Ids are trimmed, so " a" and "a" share one state entry and one job; blank ids are
        // ignored.
        if (id.isEmpty()) return
        val repo = e2eeMediaRepository ?: return
        // Skip media that is already loaded or currently being fetched.
        val cur = _state.value.e2eeMediaStates[id]
        if (cur is ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.ReadyBytes ||
            cur is ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.ReadyFile ||
            cur is ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.Downloading ||
            cur is ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.Decrypting
        ) {
            return
        }
        // Covers the gap before the Downloading state is published, so a second call right away
        // does not start a second job.
        mediaJobs[id]?.let { existing -> if (existing.isActive) return }
        mediaJobs[id] =
            viewModelScope.launch {
                publishMediaState(id, ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.Downloading)
                val loaded = repo.ensureLoaded(id, preferMemoryForPhoto)
                // Replaces Downloading with whatever state ensureLoaded returns.
                publishMediaState(id, loaded)
            }
    }

    fun retryE2eeMedia(mediaId: String) {
        val id = mediaId.trim()
        if (id.isEmpty()) return
        mediaJobs[id]?.cancel()
        mediaJobs.remove(id)
        // Resetting to ReadyToLoad first keeps the state guard in ensureE2eeMedia from returning
        // early. The reload uses the default preferMemoryForPhoto of true.
        publishMediaState(id, ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState.ReadyToLoad)
        ensureE2eeMedia(id)
    }

    fun openImageViewer(viewer: DmImageViewerState) {
        val normalized = viewer.copy(messageId = viewer.messageId.trim(), imageKey = viewer.imageKey.trim())
        if (normalized.messageId.isEmpty() || normalized.imageKey.isEmpty()) return
        val current = _state.value.imageViewer
        // Opening the same message and image again is a no-op, with no state update and no reload.
        if (
            current?.imageKey == normalized.imageKey &&
            current.messageId == normalized.messageId
        ) {
            return
        }
        _state.update { it.copy(imageViewer = normalized) }
        // Only encrypted sources start a media load; plaintext images need nothing more.
        when (val source = normalized.source) {
            is ru.lorrolia.app.feature.dm.DmImageViewerSource.Plaintext -> Unit
            is ru.lorrolia.app.feature.dm.DmImageViewerSource.E2ee -> ensureE2eeMedia(source.mediaId)
        }
    }
}

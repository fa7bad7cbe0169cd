package ru.lorrolia.app.feature.dm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.lorrolia.app.data.dm.DmHistoryResult
import ru.lorrolia.app.data.dm.DmMessageDto
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.dm.DmRepository
import ru.lorrolia.app.data.dm.DmSendModels
import ru.lorrolia.app.data.realtime.ChatReceiptEvent
import ru.lorrolia.app.data.realtime.DmActiveChatTracker
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

class DmChatViewModel(
    private val peerId: String,
    val currentUserId: String,
    val repository: DmRepository,
    private val realtime: LorroliaRealtimeClient? = null,
    private val activeChatTracker: DmActiveChatTracker? = null,
    val onSessionInvalid: () -> Unit = {},
) : ViewModel() {

    val _state = MutableStateFlow(
        DmChatUiState(peer = DmChatPeerUiModel(peerId = peerId, title = "", avatarKey = null)),
    )
    private val state: StateFlow<DmChatUiState> = _state.asStateFlow()

    private var typingStartSent = false
    private var lastTypingStartAt = 0L
    private var typingDebounceJob: Job? = null
    private var typingAutoStopJob: Job? = null

    private var lastReadBoundary: String? = null

    private var screenActive: Boolean = false

    private var followBottomTokenSeq: Long = 0L

    private fun publishCanonical(
        incoming: DmMessageUiModel,
        removeLocalId: String? = null,
        forceFollowBottom: Boolean,
    ) {
        // Rows that still carry a local id are never published here, so only server-confirmed rows
        // enter the list through this path.
        if (DmSendModels.isLocalId(incoming.id)) return
        // The counter goes up before the update, so every forced follow yields a new token value.
        // Otherwise the current token is kept.
        if (forceFollowBottom) followBottomTokenSeq += 1L
        _state.update { current ->
            val base = if (removeLocalId != null) {
                // The optimistic row is dropped whether it is matched by its id or by its
                // localTempId, so the server row replaces it instead of showing twice.
                current.messages.filter { it.id != removeLocalId && it.localTempId != removeLocalId }
            } else {
                current.messages
            }
            val next = withResolvedReplies(mergeCanonicalRows(base, listOf(incoming)))
            current.copy(
                messages = next,
                listItems = DmMessageMapper.buildListItems(next),
                banner = shouldShowBanner(next),
                followBottomToken = if (forceFollowBottom) followBottomTokenSeq else current.followBottomToken,
                e2eeMediaStates = mergeMediaSnapshot(current.e2eeMediaStates),
            )
        }
    }

    /**
     * Мягкая подгрузка истории: сливаем в UI state каноничные серверные строки.
     */
    suspend fun softCatchUp() {
        when (val initial = repository.loadInitial(_state.value.peer.peerId, currentUserId)) {
            is DmHistoryResult.Ok -> {
                rememberRaw(initial.rawMessages)
                val server = initial.messages.filter { !DmSendModels.isLocalId(it.id) }
                _state.update { current ->
                    val base = mergeCanonicalRows(current.messages, server)
                    val withReply = withResolvedReplies(base)
                    current.copy(
                        messages = withReply,
                        listItems = DmMessageMapper.buildListItems(withReply),
                        banner = shouldShowBanner(withReply),
                        e2eeMediaStates = mergeMediaSnapshot(current.e2eeMediaStates),
                    )
                }
                emitReadForLatestIncoming()
            }
            DmHistoryResult.Unauthorized -> onSessionInvalid()
            else -> Unit
        }
    }

    private fun mergeCanonicalRows(
        existing: List<DmMessageUiModel>,
        incoming: List<DmMessageUiModel>,
    ): List<DmMessageUiModel> {
        if (incoming.isEmpty()) return existing
        val next = existing.toMutableList()
        incoming.forEach { msg ->
            if (DmSendModels.isLocalId(msg.id)) return@forEach
            // A known id is replaced in place and keeps its position. An unknown id is appended at
            // the end.
            val idx = next.indexOfFirst { it.id == msg.id }
            if (idx >= 0) {
                next[idx] = mergeServerMessage(next[idx], msg)
            } else {
                next.add(msg)
            }
        }
        return next
    }

    // Для исходящих сохраняем более продвинутый статус доставки из уже известной строки.
    private fun mergeServerMessage(
        old: DmMessageUiModel,
        incoming: DmMessageUiModel,
    ): DmMessageUiModel {
        // Delivery only moves forward when both rows are outgoing. For example, old Read and
        // incoming Delivered keep Read.
        val keepDeliveryAdvance =
            old.direction is DmMessageDirection.Outgoing &&
                incoming.direction is DmMessageDirection.Outgoing
        // The server row ends any upload state, so the local preview, upload flag and upload error
        // are cleared.
        return incoming.copy(
            deliveryState = if (keepDeliveryAdvance) {
                maxDelivery(old.deliveryState, incoming.deliveryState)
            } else {
                incoming.deliveryState
            },
            pendingLocalUri = null,
            isUploading = false,
            uploadError = null,
        )
    }

    fun mergeReceipt(receipt: ChatReceiptEvent) {
        // Receipts of Unknown type are ignored without touching state.
        val rank = when (receipt.type) {
            ChatReceiptEvent.ReceiptType.Delivered -> DmDeliveryState.Delivered
            ChatReceiptEvent.ReceiptType.Read -> DmDeliveryState.Read
            ChatReceiptEvent.ReceiptType.Unknown -> return
        }
        // Ids are normalized before they are matched against message ids.
        val ids = receipt.messageIds
            .map { DmMessageMapper.normalizeId(it) }
            .toHashSet()

        _state.update { current ->
            var changed = false
            val nextMessages = current.messages.map { msg ->
                if (!ids.contains(msg.id)) return@map msg
                if (msg.direction !is DmMessageDirection.Outgoing) return@map msg
                if (DmSendModels.isLocalId(msg.id)) return@map msg
                val next = maxDelivery(msg.deliveryState, rank)
                if (next == msg.deliveryState) return@map msg
                changed = true
                msg.copy(deliveryState = next)
            }
            // If nothing advanced, the same state object is returned, so no new emission happens.
            if (!changed) return@update current
            current.copy(
                messages = nextMessages,
                listItems = DmMessageMapper.buildListItems(nextMessages),
            )
        }
    }

    // Ranks run Sent 1 < Delivered 2 < Read 3. Null and any other state rank 0.
    private fun maxDeliveryRank(state: DmDeliveryState?): Int = when (state) {
        DmDeliveryState.Sent -> 1
        DmDeliveryState.Delivered -> 2
        DmDeliveryState.Read -> 3
        else -> 0
    }

    // On equal ranks the first argument wins. For example, maxDelivery(null, Sent) gives Sent.
    private fun maxDelivery(a: DmDeliveryState?, b: DmDeliveryState?): DmDeliveryState? =
        if (maxDeliveryRank(a) >= maxDeliveryRank(b)) a else b

    fun belongsToThisChat(dto: DmMessageDto): Boolean {
        val from = DmMessageMapper.normalizeId(dto.senderId)
        val to = DmMessageMapper.normalizeId(dto.receiverId)
        val me = DmMessageMapper.normalizeId(currentUserId)
        val peer = _state.value.peer.peerId
        // A message belongs to this chat in either direction between the current user and the
        // peer.
        return (from == me && to == peer) || (from == peer && to == me)
    }

    fun emitReadForLatestIncoming() {
        val client = realtime ?: return
        val tracker = activeChatTracker ?: return
        val peer = _state.value.peer.peerId
        // A read receipt is sent only while the screen is active and the tracker reports the peer
        // chat in the foreground.
        if (!screenActive || !tracker.isPeerActiveAndForeground(peer)) return
        val latestIncomingId = _state.value.messages
            .lastOrNull { it.direction is DmMessageDirection.Incoming && !DmSendModels.isLocalId(it.id) }
            ?.id
        // The boundary is stored before emitting, so the same latest id is never reported twice.
        if (latestIncomingId == null || latestIncomingId == lastReadBoundary) return
        lastReadBoundary = latestIncomingId
        client.emitRead(peer, latestIncomingId)
    }

    private fun updateOutgoingTyping(hasText: Boolean) {
        if (!hasText) {
            stopOutgoingTyping()
            return
        }
        val client = realtime ?: return
        val now = System.currentTimeMillis()
        // While typing continues, start is re-sent at most once every 2500 ms.
        if (typingStartSent && now - lastTypingStartAt >= 2500L) {
            client.emitTypingStart(_state.value.peer.peerId)
            lastTypingStartAt = now
        } else if (!typingStartSent) {
            typingDebounceJob?.cancel()
            typingDebounceJob = viewModelScope.launch {
                delay(300L)
                // Text may have been cleared during the 300 ms debounce. In that case no start is
                // sent.
                if (_state.value.composerText.isBlank()) return@launch
                client.emitTypingStart(_state.value.peer.peerId)
                typingStartSent = true
                lastTypingStartAt = System.currentTimeMillis()
            }
        }
        // Each keystroke restarts the 3000 ms timer, so typing stops after 3 s without input.
        typingAutoStopJob?.cancel()
        typingAutoStopJob = viewModelScope.launch {
            delay(3000L)
            stopOutgoingTyping()
        }
    }

    private fun stopOutgoingTyping() {
        typingDebounceJob?.cancel()
        typingDebounceJob = null
        typingAutoStopJob?.cancel()
        typingAutoStopJob = null
        // Stop is emitted only if a start was actually sent.
        if (typingStartSent) {
            realtime?.emitTypingStop(_state.value.peer.peerId)
        }
        typingStartSent = false
        lastTypingStartAt = 0L
    }

}

/*
 * Holds the screen state for a one-to-one chat and loads its history in pages through the
 * repository. The initial load resets the state, then fills it. Older pages are prepended when the
 * UI asks for them, and stale older loads are refused while one is already running. Each
 * successful load also stores the raw DTOs by normalized id and rebuilds the list items and the
 * encryption banner flag. One-shot scroll instructions are passed to the UI as numeric tokens,
 * which the UI clears through the consume methods once it has acted on them.
 */
package ru.lorrolia.app.feature.dm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.lorrolia.app.data.dm.DmHistoryResult
import ru.lorrolia.app.data.dm.DmMessageDto
import ru.lorrolia.app.data.dm.DmMessageMapper
import ru.lorrolia.app.data.dm.DmRepository

/**
 * The peer id passed here seeds the initial state, and later loads read it back from the state.
 * The callback is invoked on Unauthorized from either load path, after the loading flag has been
 * cleared.
 */
class DmChatViewModel internal constructor(
    private val peerId: String,
    private val currentUserId: String,
    private val repository: DmRepository,
    private val onSessionInvalid: () -> Unit,
) : ViewModel() {

    /**
     * The peer starts with a placeholder title and online flag. The title is also the reply author
     * for incoming messages until something replaces it.
     */
    private val _state = MutableStateFlow(
        DmChatUiState(
            peer = DmPeerUiModel(
                peerId = peerId,
                title = "Диалог",
                isOnline = true,
            ),
        ),
    )
    /**
     * Raw DTOs keyed by normalized id. Overwriting an existing key keeps its original insertion
     * position.
     */
    private val rawById = LinkedHashMap<String, DmMessageDto>()
    /**
     * Tracks the running older-page request so that a second call cannot start a parallel one.
     */
    private var olderJob: Job? = null

    private fun replyPreviewFor(
        message: DmMessageUiModel,
    ): DmReplyUi {
        // Outgoing messages are attributed to the local user, and every other direction to the
        // peer's current title.
        val author = when (message.direction) {
            is DmMessageDirection.Outgoing -> "Вы"
            else -> _state.value.peer.title
        }
        // A Media caption that is null or blank falls back to a generic label. A Forward with a
        // null bodyText shows the forward snippet instead.
        val text = when (val c = message.content) {
            is DmMessageContent.Text -> c.text
            is DmMessageContent.Media -> c.caption?.takeIf { it.isNotBlank() } ?: "Вложение"
            is DmMessageContent.Call -> c.call.title
            is DmMessageContent.Gift -> "🎁 Подарок: ${c.name}"
            is DmMessageContent.Forward -> c.bodyText ?: c.forward.snippet
            is DmMessageContent.EncryptedUnavailable -> "Зашифрованное сообщение"
            DmMessageContent.Unsupported -> "Сообщение"
        }
        return DmReplyUi(author = author, text = text)
    }

    fun loadOlder(
        firstVisibleMessageId: String? = null,
        firstVisibleOffset: Int = 0,
    ) {
        // The state is read once here, so the guards and the oldest id all come from the same
        // snapshot.
        val snapshot = _state.value
        if (snapshot.initialLoading || snapshot.isLoadingOlder || !snapshot.hasMore) return
        // Messages are kept in ascending order, so the first one is the oldest and serves as the
        // paging cursor. An empty list means there is nothing to page from.
        val oldestLocalId = snapshot.messages.firstOrNull()?.id ?: return
        val jobGuard = olderJob
        // isLoadingOlder is only set inside the coroutine. This job check covers the gap between
        // launch and that first update.
        if (jobGuard != null && jobGuard.isActive) return
        olderJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    isLoadingOlder = true,
                    loadOlderError = null,
                    pinFirstVisibleMessageId = firstVisibleMessageId,
                    pinFirstVisibleOffsetPx = firstVisibleOffset,
                )
            }
            when (val result = repository.loadOlder(snapshot.peer.peerId, currentUserId, oldestLocalId)) {
                is DmHistoryResult.Ok -> {
                    rememberRaw(result.rawMessages)
                    // The counter makes every successful load produce a distinct token. For
                    // example, after an initial load has set it to 1, this older page sets it to
                    // 2, so the UI sees a new pin token even if the anchor is unchanged.
                    scrollTokenSeq++
                    _state.update { current ->
                        val mergedMessages = withResolvedReplies(
                            DmMessageMapper.prependAsc(
                                current = current.messages,
                                older = result.messages,
                            ),
                        )
                        current.copy(
                            messages = mergedMessages,
                            listItems = DmMessageMapper.buildListItems(mergedMessages),
                            hasMore = result.hasMore,
                            isLoadingOlder = false,
                            loadOlderError = null,
                            // Pin the scroll position only when the caller passed an anchor.
                            olderLoadPinToken = if (firstVisibleMessageId != null) scrollTokenSeq else null,
                            e2eeReceiveBanner = shouldShowBanner(mergedMessages),
                            e2eeReceiveBannerDismissed = false,
                            e2eeMediaStates = mergeMediaSnapshot(current.e2eeMediaStates),
                        )
                    }
                }
                // A session failure keeps the loaded messages and records no error text. It only
                // stops the spinner and hands off to the callback.
                DmHistoryResult.Unauthorized -> {
                    _state.update {
                        it.copy(
                            isLoadingOlder = false,
                        )
                    }
                    onSessionInvalid()
                }
                // Unlike the initial load, all of these cases collapse into one retryable error
                // and leave the messages in place.
                DmHistoryResult.Forbidden,
                DmHistoryResult.NotFound,
                DmHistoryResult.InvalidResponse,
                DmHistoryResult.NetworkError,
                -> {
                    _state.update {
                        it.copy(
                            isLoadingOlder = false,
                            loadOlderError = "Не удалось загрузить предыдущие сообщения",
                        )
                    }
                }
            }
        }
    }

    /**
     * The UI calls this after scrolling to the bottom, so the same token does not trigger the
     * scroll again on recomposition.
     */
    fun consumeInitialScroll() {
        _state.update {
            it.copy(
                scrollToBottomToken = null,
            )
        }
    }

    /**
     * Clears both the anchor id and the pin token together, so a later older load starts from a
     * clean anchor.
     */
    fun consumeScrollAnchor() {
        _state.update {
            it.copy(
                pinFirstVisibleMessageId = null,
                olderLoadPinToken = null,
            )
        }
    }

    private var initialStarted = false

    /**
     * Read-only view of the mutable state flow.
     */
    private val state: StateFlow<DmChatUiState> = _state

    private var scrollTokenSeq = 0L

    private fun loadInitial(force: Boolean = false) {
        // Repeated calls are ignored once loading has started, unless force is set, which reloads
        // from scratch.
        if (initialStarted && !force) return
        initialStarted = true
        viewModelScope.launch {
            _state.update {
                it.copy(
                    initialLoading = true,
                    messages = emptyList(),
                    listItems = emptyList(),
                    hasMore = false,
                    errorMessage = null,
                    loadOlderError = null,
                    e2eeReceiveBanner = false,
                    e2eeReceiveBannerDismissed = false,
                    replyTo = null,
                )
            }
            // The cache is cleared after the state reset and before the request, so it only ever
            // holds DTOs from this load onward.
            rawById.clear()
            when (val result = repository.loadInitial(_state.value.peer.peerId, currentUserId)) {
                is DmHistoryResult.Ok -> {
                    rememberRaw(result.rawMessages)
                    val messages = withResolvedReplies(result.messages)
                    scrollTokenSeq++
                    _state.update { current ->
                        current.copy(
                            initialLoading = false,
                            messages = messages,
                            listItems = DmMessageMapper.buildListItems(messages),
                            hasMore = result.hasMore,
                            errorMessage = null,
                            forbidden = false,
                            scrollToBottomToken = if (messages.isNotEmpty()) scrollTokenSeq else null,
                            e2eeReceiveBanner = shouldShowBanner(messages),
                            e2eeReceiveBannerDismissed = false,
                            e2eeMediaStates = mergeMediaSnapshot(current.e2eeMediaStates),
                        )
                    }
                    // Runs only on success, after the new messages are already in the state.
                    emitReadForLatestIncoming()
                }
                DmHistoryResult.Unauthorized -> {
                    _state.update {
                        it.copy(
                            initialLoading = false,
                        )
                    }
                    onSessionInvalid()
                }
                // Only this case sets forbidden. Other failures leave that flag as it was.
                DmHistoryResult.Forbidden -> {
                    _state.update {
                        it.copy(
                            initialLoading = false,
                            errorMessage = "Нет доступа к этой переписке",
                            forbidden = true,
                        )
                    }
                }
                DmHistoryResult.NotFound -> {
                    _state.update {
                        it.copy(
                            initialLoading = false,
                            errorMessage = "Пользователь не найден",
                        )
                    }
                }
                DmHistoryResult.NetworkError,
                DmHistoryResult.InvalidResponse,
                -> {
                    _state.update {
                        it.copy(
                            initialLoading = false,
                            errorMessage = "Не удалось загрузить переписку",
                        )
                    }
                }
            }
        }
    }

    private fun rememberRaw(dtos: List<DmMessageDto>) {
        dtos.forEach { dto ->
            DmMessageMapper.normalizeId(dto.id).takeIf { it.isNotEmpty() }?.let { id ->
                rawById[id] = dto
            }
        }
    }

    /**
     * True if at least one message failed to decrypt because its device envelope is missing. An
     * empty list gives false.
     */
    private fun shouldShowBanner(messages: List<DmMessageUiModel>): Boolean =
        messages.any { message ->
            val content = message.content
            content is DmMessageContent.EncryptedUnavailable &&
                content.reason == E2eeUnavailableReason.MissingDeviceEnvelope
        }
}

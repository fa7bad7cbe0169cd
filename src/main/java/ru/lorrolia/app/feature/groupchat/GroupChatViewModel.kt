package ru.lorrolia.app.feature.groupchat

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import ru.lorrolia.app.core.debug.GroupChatDiag
import ru.lorrolia.app.core.network.LorroliaRest
import ru.lorrolia.app.data.dm.DmAttachmentMetadata
import ru.lorrolia.app.data.groupchat.GroupChatHistoryResult
import ru.lorrolia.app.data.groupchat.GroupChatMapper
import ru.lorrolia.app.data.groupchat.GroupChatMediaSendRepository
import ru.lorrolia.app.data.groupchat.GroupChatMessageDto
import ru.lorrolia.app.data.groupchat.GroupChatMeta
import ru.lorrolia.app.data.groupchat.GroupChatMetaResult
import ru.lorrolia.app.data.groupchat.GroupChatRealtimePolicy
import ru.lorrolia.app.data.groupchat.GroupChatRepository
import ru.lorrolia.app.data.groupchat.GroupChatSendResult
import ru.lorrolia.app.data.media.AuthenticatedMediaRepository
import ru.lorrolia.app.data.realtime.DmActiveChatTracker
import ru.lorrolia.app.data.realtime.GroupChatDeletedEvent
import ru.lorrolia.app.data.realtime.GroupChatMetaTickEvent
import ru.lorrolia.app.data.realtime.GroupChatReadReceiptEvent
import ru.lorrolia.app.data.realtime.GroupChatReceiveEvent
import ru.lorrolia.app.data.realtime.GroupChatRemovedEvent
import ru.lorrolia.app.data.realtime.GroupDialogsRealtimePatch
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient
import ru.lorrolia.app.data.realtime.MessageReactionEvent
import ru.lorrolia.app.data.voice.VoicePlaybackController
import ru.lorrolia.app.data.voice.VoiceRecorder
import ru.lorrolia.app.data.voice.VoiceRecorderPhase
import ru.lorrolia.app.feature.dm.DmImageExportHelper
import ru.lorrolia.app.feature.dm.DmImageInfoUi
import ru.lorrolia.app.feature.dm.DmImageViewerSource
import ru.lorrolia.app.feature.dm.DmImageViewerState
import ru.lorrolia.app.feature.messages.ForwardEnvelope
import ru.lorrolia.app.feature.messages.ForwardTarget
import ru.lorrolia.app.feature.messages.MessageReactions
import ru.lorrolia.app.feature.messages.PinnedEntries

/**
 * Group chat or topic screen model. The working fields are plain vars that the helper files
 * (collectors, jobs, submitEditRequest) change directly; every change reaches the UI only through
 * [publish], which rebuilds [GroupChatUiState] from them.
 */
internal class GroupChatViewModel(
    groupId: String,
    selfUserInternalId: String,
    private val fallbackTitle: String,
    private val fallbackAvatarKey: String?,
    topicId: String?,
    private val topicTitleHint: String?,
    private val groupTitleHint: String?,
    /** Режим записи темы ("all" / "admins"); `null` — обычный чат. */
    private val topicWriteModeHint: String?,
    internal val repository: GroupChatRepository,
    /** Загрузка вложений; `null` — без отправки медиа и голосовых. */
    private val mediaSendRepository: GroupChatMediaSendRepository? = null,
    /** Канал событий реалтайма; `null` — чистый REST-режим. */
    private val realtimeClient: LorroliaRealtimeClient? = null,
    private val activeChatTracker: DmActiveChatTracker? = null,
    private val authenticatedMediaRepository: AuthenticatedMediaRepository? = null,
    private val voiceRecorder: VoiceRecorder? = null,
    private val voicePlaybackController: VoicePlaybackController? = null,
    private val contentResolver: ContentResolver? = null,
    private val imageExportHelper: DmImageExportHelper? = null,
    /** Локальный патч списка диалогов для собственных сообщений и удаления из чата. */
    private val onGroupDialogsPatch: ((GroupDialogsRealtimePatch) -> Unit)? = null,
    private val rest: LorroliaRest? = null,
    onAuthExpired: () -> Unit,
) : ViewModel() {

    internal val chatId: String = GroupChatMapper.normalizeId(groupId)
    internal val me: String = GroupChatMapper.normalizeId(selfUserInternalId)
    internal val currentUserId: String get() = me
    internal val activeTopicId: String? = GroupChatRealtimePolicy.normalizeTopicId(topicId)
    internal val isTopicMode: Boolean get() = activeTopicId != null
    internal val onSessionInvalid: () -> Unit = onAuthExpired

    /** Пересылка в личный чат; ставится экраном, `null` — пересылка в личку недоступна. */
    var forwardToDirect: (suspend (String, String) -> Boolean)? = null

    // ---- Рабочее состояние (меняется хелперами, публикуется через publish) ----

    internal var messages: List<GroupChatMessageUiModel> = emptyList()
    internal var snackMessage: String? = null
    internal var sendBusy: Boolean = false
    internal val sendGuard = AtomicBoolean(false)
    internal var editing: GroupChatMessageUiModel? = null
    internal var reply: GroupReplyUi? = null
    internal var composerText: String = ""
    internal var draftBeforeEdit: String = ""
    internal var voicePreviewPlaying: Boolean = false
    internal var voicePlaybackUi: GroupVoicePlaybackUi? = null

    private var meta: GroupChatMeta? = null
    private var loaded: Boolean = false
    private var loadError: GroupChatUiState.Error? = null
    private var hasMoreOlder: Boolean = false
    private var olderLoading: Boolean = false
    private var olderError: String? = null
    private var attachments: List<GroupAttachmentUi> = emptyList()
    private var attachmentMenuOpen: Boolean = false
    private var followBottom: Boolean = false
    private var initialScrollPending: Boolean = false
    private var scrollAnchorMessageId: String? = null
    private var scrollAnchorOffset: Int = 0
    private var voicePhase: GroupVoiceComposerPhase = GroupVoiceComposerPhase.Idle
    private var removed: Boolean = false
    private var removedBanned: Boolean = false
    private var jumpHighlightId: String? = null
    private var pinnedMessageId: String? = null
    private var pinnedPreview: String? = null
    private var imageViewer: DmImageViewerState? = null
    private var imageInfo: DmImageInfoUi? = null
    private var imageExportBusy: Boolean = false
    private var pendingShareIntent: Intent? = null

    private var screenActive: Boolean = false
    private var lastReadSentId: String? = null

    private val _state = MutableStateFlow<GroupChatUiState>(
        GroupChatUiState.Loading(title = headerTitle(), avatarKey = fallbackAvatarKey),
    )
    val state: StateFlow<GroupChatUiState> = _state.asStateFlow()

    init {
        GroupChatDiag.log("GC_OPEN", "chatId=$chatId topicId=${activeTopicId ?: "<null>"}")
        loadAll()
        realtimeClient?.let { client ->
            client.setActiveGroupChat(chatId)
            viewModelScope.launch { collectGroupMessages(client) }
            viewModelScope.launch { collectGroupUpdated(client) }
            viewModelScope.launch { collectGroupDeleted(client) }
            viewModelScope.launch { collectGroupReadReceipts(client) }
            viewModelScope.launch { collectGroupRemoved(client) }
            viewModelScope.launch { collectGroupMetaTicks(client) }
            viewModelScope.launch { collectGroupJoinAcks(client) }
            viewModelScope.launch { collectReactions(client) }
            viewModelScope.launch { collectPinnedUpdates(client) }
            viewModelScope.launch { collectReconnectTicks(client) }
        }
        voiceRecorder?.let { rec ->
            viewModelScope.launch { collectVoicePhase(rec) }
            viewModelScope.launch { collectVoiceElapsed(rec) }
            viewModelScope.launch { LiveLevelsCollection(rec, this@GroupChatViewModel).collectLevels() }
            viewModelScope.launch { CancelHintCollection(rec, this@GroupChatViewModel).collectCancelHint() }
        }
        voicePlaybackController?.let { player ->
            viewModelScope.launch { PlaybackStateCollection(player, this@GroupChatViewModel).collectState() }
        }
    }

    // ---- Публикация ----

    private fun headerTitle(): String =
        if (isTopicMode) {
            topicTitleHint?.trim()?.takeIf { it.isNotEmpty() } ?: fallbackTitle
        } else {
            meta?.title ?: fallbackTitle.trim().ifEmpty { chatId }
        }

    private fun headerSubtitle(): String? =
        if (isTopicMode) {
            groupTitleHint?.trim()?.takeIf { it.isNotEmpty() } ?: meta?.title
        } else {
            meta?.memberCount?.let { membersLabel(it) }
        }

    /** Причина блокировки композера; `null` — писать можно. */
    private fun lockReason(): String? {
        val m = meta
        return when {
            removed && removedBanned -> "Вы заблокированы в этом чате"
            removed -> "Вы больше не участник этого чата"
            m == null -> null
            m.isBanned -> "Вы заблокированы в этом чате"
            m.isMuted -> "Вам запрещено писать в этом чате"
            !m.canSendMessages -> "Отправка сообщений ограничена"
            // A topic open to admins only is locked for everyone below admin.
            topicWriteModeHint != null && topicWriteModeHint != "all" &&
                !(m.isOwner || m.role == "owner" || m.role == "admin") ->
                "Писать в эту тему могут только администраторы"
            else -> null
        }
    }

    internal fun publish() {
        val err = loadError
        _state.value = when {
            err != null -> err.copy(title = headerTitle(), avatarKey = meta?.avatarKey ?: fallbackAvatarKey)
            !loaded -> GroupChatUiState.Loading(headerTitle(), meta?.avatarKey ?: fallbackAvatarKey)
            else -> {
                val lock = lockReason()
                GroupChatUiState.Ready(
                    title = headerTitle(),
                    avatarKey = meta?.avatarKey ?: fallbackAvatarKey,
                    subtitle = headerSubtitle(),
                    meta = meta,
                    items = GroupChatMapper.buildTimeline(messages),
                    pinnedMessageId = pinnedMessageId,
                    pinnedPreview = pinnedPreview,
                    hasMoreOlder = hasMoreOlder,
                    olderLoading = olderLoading,
                    olderError = olderError,
                    composerText = composerText,
                    reply = reply,
                    attachments = attachments,
                    attachmentMenuOpen = attachmentMenuOpen,
                    sendBusy = sendBusy,
                    sendEnabled = lock == null && !sendBusy &&
                        (composerText.isNotBlank() || attachments.isNotEmpty()),
                    composerLocked = lock != null,
                    composerLockReason = lock,
                    canAttachMedia = mediaSendRepository != null && meta?.canSendMedia != false,
                    canSendVoice = voiceRecorder != null && mediaSendRepository != null && meta?.canSendVoice != false,
                    snackMessage = snackMessage,
                    followBottom = followBottom,
                    initialScrollPending = initialScrollPending,
                    scrollAnchorMessageId = scrollAnchorMessageId,
                    scrollAnchorOffset = scrollAnchorOffset,
                    voicePhase = voicePhase,
                    voicePreviewPlaying = voicePreviewPlaying,
                    voicePlayback = voicePlaybackUi,
                    removed = removed,
                    jumpHighlightId = jumpHighlightId,
                    imageViewer = imageViewer,
                    imageInfo = imageInfo,
                    imageExportBusy = imageExportBusy,
                    pendingShareIntent = pendingShareIntent,
                )
            }
        }
    }

    // ---- Загрузка ----

    private fun loadAll() {
        viewModelScope.launch {
            loadError = null
            loaded = false
            publish()
            if (!loadMeta()) return@launch
            loadInitial()
        }
    }

    /** Returns true when the chat can be read; otherwise the error state is already published. */
    private suspend fun loadMeta(): Boolean {
        val title = headerTitle()
        val avatar = meta?.avatarKey ?: fallbackAvatarKey
        when (val result = repository.loadMeta(chatId, allowAdvanced = isTopicMode)) {
            is GroupChatMetaResult.Ok -> {
                meta = result.meta
                return true
            }
            GroupChatMetaResult.Unauthorized -> {
                loadError = GroupChatUiState.Error(title, avatar, "Сессия завершена", canRetry = false)
                publish()
                onSessionInvalid()
            }
            GroupChatMetaResult.NotMember ->
                loadError = GroupChatUiState.Error(title, avatar, "Вы не участник этой группы", canRetry = true, canJoin = true)
            GroupChatMetaResult.Forbidden ->
                loadError = GroupChatUiState.Error(title, avatar, "Нет доступа к этому чату", canRetry = true)
            GroupChatMetaResult.NotFound ->
                loadError = GroupChatUiState.Error(title, avatar, "Чат не найден", canRetry = false)
            GroupChatMetaResult.AdvancedUnsupported ->
                loadError = GroupChatUiState.Error(title, avatar, "Этот чат открывается через список тем", canRetry = false)
            GroupChatMetaResult.NetworkError,
            GroupChatMetaResult.InvalidResponse,
            -> loadError = GroupChatUiState.Error(title, avatar, "Не удалось загрузить чат", canRetry = true)
        }
        publish()
        return false
    }

    private suspend fun loadInitial() {
        val title = headerTitle()
        val avatar = meta?.avatarKey ?: fallbackAvatarKey
        when (val result = repository.loadInitial(chatId, me, topicId = activeTopicId)) {
            is GroupChatHistoryResult.Ok -> {
                messages = result.messages
                hasMoreOlder = result.hasMore
                olderError = null
                loaded = true
                loadError = null
                initialScrollPending = true
                publish()
                refreshPinned()
                emitReadLatest()
            }
            GroupChatHistoryResult.Unauthorized -> {
                loadError = GroupChatUiState.Error(title, avatar, "Сессия завершена", canRetry = false)
                publish()
                onSessionInvalid()
            }
            GroupChatHistoryResult.Forbidden -> {
                loadError = GroupChatUiState.Error(title, avatar, "Нет доступа к истории чата", canRetry = true)
                publish()
            }
            GroupChatHistoryResult.NotFound -> {
                loadError = GroupChatUiState.Error(title, avatar, "Чат не найден", canRetry = false)
                publish()
            }
            is GroupChatHistoryResult.Rejected -> {
                loadError = GroupChatUiState.Error(title, avatar, result.message, canRetry = true)
                publish()
            }
            GroupChatHistoryResult.NetworkError,
            GroupChatHistoryResult.InvalidResponse,
            -> {
                loadError = GroupChatUiState.Error(title, avatar, "Не удалось загрузить сообщения", canRetry = true)
                publish()
            }
        }
    }

    fun onRetryInitial() {
        loadAll()
    }

    fun onJoin() {
        viewModelScope.launch {
            val error = repository.joinOpenChat(chatId)
            if (error == null) {
                // The socket room is joined again so live events start arriving for the new member.
                realtimeClient?.setActiveGroupChat(chatId)
                loadAll()
            } else {
                val current = loadError
                if (current != null) {
                    loadError = current.copy(message = error)
                } else {
                    snackMessage = error
                }
                publish()
            }
        }
    }

    /**
     * [anchorMessageId] and [anchorOffset] name the first visible message and its pixel offset, so
     * the list can keep that message in place once the older page is added above.
     */
    fun onLoadOlder(anchorMessageId: String?, anchorOffset: Int) {
        if (!loaded || olderLoading || !hasMoreOlder) return
        val before = messages.firstOrNull()?.id ?: return
        olderLoading = true
        olderError = null
        publish()
        viewModelScope.launch {
            when (val result = repository.loadOlder(chatId, me, before, topicId = activeTopicId)) {
                is GroupChatHistoryResult.Ok -> {
                    messages = GroupChatMapper.mergeById(messages, result.messages)
                    hasMoreOlder = result.hasMore
                    if (anchorMessageId != null) {
                        scrollAnchorMessageId = anchorMessageId
                        scrollAnchorOffset = anchorOffset
                    }
                }
                GroupChatHistoryResult.Unauthorized -> onSessionInvalid()
                else -> olderError = "Не удалось загрузить предыдущие сообщения"
            }
            olderLoading = false
            publish()
        }
    }

    fun onRetryOlder() {
        olderError = null
        onLoadOlder(null, 0)
    }

    /** Re-reads chat meta without touching the screen state on failure. */
    internal fun reloadMetaQuietly() {
        viewModelScope.launch {
            when (val result = repository.loadMeta(chatId, allowAdvanced = isTopicMode)) {
                is GroupChatMetaResult.Ok -> meta = result.meta
                GroupChatMetaResult.NotMember -> removed = true
                else -> return@launch
            }
            publish()
        }
    }

    /** Fetches the latest page and merges it in, for messages missed while the room was not joined. */
    internal fun softCatchUp() {
        if (!loaded) return
        viewModelScope.launch {
            val result = repository.loadInitial(chatId, me, topicId = activeTopicId)
            if (result is GroupChatHistoryResult.Ok) {
                val before = messages.lastOrNull()?.id
                messages = GroupChatMapper.mergeById(messages, result.messages)
                if (messages.lastOrNull()?.id != before) followBottom = true
                publish()
                emitReadLatest()
            }
        }
    }

    // ---- Реалтайм ----

    internal fun belongsToThisChat(ev: GroupChatReceiveEvent): Boolean =
        GroupChatRealtimePolicy.acceptsEvent(chatId, ev.chatId, ev.topicId, activeTopicId)

    internal fun ingestIncoming(dto: GroupChatMessageDto) {
        val ui = GroupChatMapper.mapMessage(dto, me) ?: return
        val existing = messages.firstOrNull { it.id == ui.id }
        // A repeated delivery keeps the reactions already applied locally.
        val merged = existing?.let { ui.copy(reactions = it.reactions, myReaction = it.myReaction) } ?: ui
        messages = GroupChatMapper.mergeById(messages, listOf(merged))
        if (existing == null) followBottom = true
        publish()
        if (ui.direction is GroupMessageDirection.Incoming) emitReadLatest()
    }

    internal fun handleUpdated(dto: GroupChatMessageDto, topicId: String?) {
        if (GroupChatRealtimePolicy.normalizeTopicId(topicId ?: dto.topicId) != activeTopicId) return
        val ui = GroupChatMapper.mapMessage(dto, me) ?: return
        if (messages.none { it.id == ui.id }) return
        messages = messages.map { if (it.id == ui.id) ui.copy(reactions = it.reactions, myReaction = it.myReaction) else it }
        publish()
    }

    internal fun handleDeleted(event: GroupChatDeletedEvent) {
        if (GroupChatMapper.normalizeId(event.chatId) != chatId) return
        val id = GroupChatMapper.normalizeId(event.messageId)
        if (messages.none { it.id == id }) return
        messages = messages.filterNot { it.id == id }
        if (pinnedMessageId == id) {
            pinnedMessageId = null
            pinnedPreview = null
        }
        if (editing?.id == id) {
            editing = null
            reply = null
            composerText = draftBeforeEdit
            draftBeforeEdit = ""
        }
        publish()
    }

    internal fun mergeReadReceipt(event: GroupChatReadReceiptEvent) {
        if (GroupChatMapper.normalizeId(event.chatId) != chatId) return
        // Own reads say nothing about who has read my messages.
        if (event.readerId != null && GroupChatMapper.normalizeId(event.readerId) == me) return
        val ids = event.messageIds.map { GroupChatMapper.normalizeId(it) }.toSet()
        var changed = false
        messages = messages.map { msg ->
            if (msg.id in ids && msg.direction is GroupMessageDirection.Outgoing && !msg.isSystem) {
                changed = true
                GroupChatMapper.withReadCount(msg, (msg.readCount ?: 0) + 1)
            } else {
                msg
            }
        }
        if (changed) publish()
    }

    internal fun handleRemoved(event: GroupChatRemovedEvent) {
        if (GroupChatMapper.normalizeId(event.chatId) != chatId) return
        removed = true
        removedBanned = event.banned
        editing = null
        reply = null
        attachments = emptyList()
        attachmentMenuOpen = false
        snackMessage = if (event.banned) "Вы заблокированы в этом чате" else "Вы больше не участник этого чата"
        onGroupDialogsPatch?.invoke(
            GroupDialogsRealtimePatch(
                groupId = chatId,
                previewText = "",
                timestampIso = null,
                sortAtMillis = System.currentTimeMillis(),
                unreadDelta = 0,
                fromCurrentUser = false,
                removed = true,
            ),
        )
        publish()
    }

    internal fun handleMetaTick(tick: GroupChatMetaTickEvent) {
        if (GroupChatMapper.normalizeId(tick.chatId) != chatId) return
        reloadMetaQuietly()
    }

    internal fun applyReaction(event: MessageReactionEvent) {
        // Direct-chat reactions carry no chat id and are not for this screen.
        val eventChat = event.chatId ?: return
        if (GroupChatMapper.normalizeId(eventChat) != chatId) return
        val id = GroupChatMapper.normalizeId(event.messageId)
        if (messages.none { it.id == id }) return
        val reactions = MessageReactions.fromSocket(runCatching { JSONArray(event.reactionsJson) }.getOrNull())
        messages = messages.map { msg ->
            if (msg.id != id) msg
            else msg.copy(
                reactions = reactions,
                // Without the key the event says nothing about my own reaction, so it is kept.
                myReaction = if (event.hasMyReaction) event.myReaction else msg.myReaction,
            )
        }
        publish()
    }

    internal suspend fun refreshPinned() {
        val api = rest ?: return
        val topicQuery = activeTopicId?.let { "?topicId=$it" }.orEmpty()
        val resp = api.get("group-chats/$chatId/pinned-messages$topicQuery")
        // A failed fetch keeps the previous pinned id and preview.
        if (!resp.ok) return
        val first = PinnedEntries.first(resp.json)
        pinnedMessageId = first?.first
        pinnedPreview = first?.let { entry ->
            messages.firstOrNull { it.id == entry.first }?.let { GroupChatMapper.previewTextFromUi(it) }
                ?: entry.second
                ?: "Закреплённое сообщение"
        }
        publish()
    }

    private fun emitReadLatest() {
        if (!screenActive) return
        val client = realtimeClient ?: return
        val latest = messages.lastOrNull { it.direction is GroupMessageDirection.Incoming }?.id ?: return
        if (latest == lastReadSentId) return
        lastReadSentId = latest
        client.emitGroupChatRead(chatId, latest, activeTopicId)
    }

    fun onScreenActive(active: Boolean) {
        screenActive = active
        activeChatTracker?.setActiveGroup(if (active) chatId else null, active)
        if (active) {
            emitReadLatest()
        } else {
            viewModelScope.launch {
                // Leaving the screen cancels a recording in progress and stops playback.
                when (voiceRecorder?.phase?.value) {
                    is VoiceRecorderPhase.Recording, is VoiceRecorderPhase.Preparing -> voiceRecorder?.cancel()
                    else -> Unit
                }
                voicePlaybackController?.stop()
            }
        }
    }

    // ---- Композер ----

    fun onComposerTextChange(text: String) {
        composerText = text.take(GroupChatRepository.TEXT_MAX)
        publish()
    }

    fun onSendMessage() {
        if (editing != null) {
            submitEdit()
            return
        }
        if (attachments.isNotEmpty()) {
            enqueueMediaSend(attachments, composerText.trim())
            return
        }
        val text = composerText.trim()
        if (text.isEmpty()) return
        sendText(text, reply?.targetMessageId, clearComposer = true)
    }

    fun onSendToken(token: String) {
        // Stickers and GIFs are not sent while a message is being edited.
        if (editing != null) return
        sendText(token, null, clearComposer = false)
    }

    private fun sendText(text: String, replyId: String?, clearComposer: Boolean) {
        if (lockReason() != null) return
        if (!sendGuard.compareAndSet(false, true)) return
        sendBusy = true
        if (clearComposer) {
            composerText = ""
            reply = null
        }
        publish()
        viewModelScope.launch {
            val result = repository.sendText(chatId, me, text, replyId, topicId = activeTopicId)
            when (result) {
                is GroupChatSendResult.Ok -> {
                    GroupChatDiag.log("GC_SEND_SUCCESS", "chatId=$chatId messageId=${result.message.id} kind=text")
                    insertSentMessage(result.message, true)
                }
                GroupChatSendResult.Unauthorized -> {
                    snackMessage = "Сессия завершена"
                    onSessionInvalid()
                }
                is GroupChatSendResult.Forbidden -> {
                    snackMessage = "Отправка запрещена"
                    reloadMetaQuietly()
                }
                GroupChatSendResult.TimeoutAmbiguous -> snackMessage = "Не удалось подтвердить отправку"
                GroupChatSendResult.NetworkError -> {
                    snackMessage = "Нет сети"
                    // Nothing left the device, so the text goes back into an empty composer.
                    if (clearComposer && composerText.isEmpty()) composerText = text
                }
                is GroupChatSendResult.Rejected -> snackMessage = result.message
                else -> snackMessage = "Не удалось отправить сообщение"
            }
            sendBusy = false
            sendGuard.set(false)
            publish()
        }
    }

    private fun enqueueMediaSend(snapshot: List<GroupAttachmentUi>, caption: String) {
        val uploader = mediaSendRepository ?: run {
            snackMessage = "Отправка вложений сейчас недоступна"
            publish()
            return
        }
        if (lockReason() != null) return
        if (!sendGuard.compareAndSet(false, true)) return
        val replyId = reply?.targetMessageId.orEmpty()
        sendBusy = true
        attachments = emptyList()
        attachmentMenuOpen = false
        composerText = ""
        reply = null
        publish()
        viewModelScope.launch {
            EnqueueMediaSendJob(snapshot, uploader, this@GroupChatViewModel, caption, replyId).run()
        }
    }

    internal fun insertSentMessage(message: GroupChatMessageUiModel, scrollToBottom: Boolean) {
        messages = GroupChatMapper.mergeById(messages, listOf(message))
        if (scrollToBottom) followBottom = true
        onGroupDialogsPatch?.invoke(
            GroupDialogsRealtimePatch(
                groupId = chatId,
                previewText = GroupChatMapper.previewTextFromUi(message),
                timestampIso = message.createdAtIso,
                sortAtMillis = message.createdAtMillis ?: System.currentTimeMillis(),
                unreadDelta = 0,
                fromCurrentUser = true,
            ),
        )
    }

    fun onReplyToMessage(message: GroupChatMessageUiModel) {
        if (editing != null) cancelEdit()
        reply = GroupReplyUi(
            targetMessageId = message.id,
            senderName = message.senderLabel,
            previewText = GroupChatMapper.previewTextFromUi(message),
        )
        publish()
    }

    fun onClearReply() {
        if (editing != null) cancelEdit() else reply = null
        publish()
    }

    private fun cancelEdit() {
        editing = null
        reply = null
        composerText = draftBeforeEdit
        draftBeforeEdit = ""
    }

    /** Only own, non-system messages with text can be edited, and only while the chat is writable. */
    fun canEdit(message: GroupChatMessageUiModel): Boolean =
        message.direction is GroupMessageDirection.Outgoing &&
            !message.isSystem &&
            lockReason() == null &&
            editableText(message) != null

    private fun editableText(message: GroupChatMessageUiModel): String? =
        when (val c = message.content) {
            is GroupMessageContent.Text -> c.text
            is GroupMessageContent.Media -> c.caption.orEmpty()
            else -> null
        }

    fun onStartEdit(message: GroupChatMessageUiModel) {
        if (!canEdit(message)) return
        val text = editableText(message) ?: return
        // The unsent draft is kept aside and comes back when the edit ends.
        if (editing == null) draftBeforeEdit = composerText
        editing = message
        composerText = text
        reply = GroupReplyUi(targetMessageId = message.id, senderName = "Редактирование", previewText = text)
        publish()
    }

    private fun submitEdit() {
        val target = editing ?: return
        val api = rest ?: return
        val text = composerText.trim()
        if (text.isEmpty()) return
        // An unchanged text just leaves edit mode.
        if (text == editableText(target)) {
            cancelEdit()
            publish()
            return
        }
        if (sendBusy) return
        sendBusy = true
        publish()
        viewModelScope.launch { submitEditRequest(api, target, text) }
    }

    fun onJumpToReply(message: GroupChatMessageUiModel) {
        val targetId = message.reply?.targetMessageId ?: return
        if (messages.none { it.id == targetId }) {
            snackMessage = "Сообщение не загружено"
            publish()
            return
        }
        scrollAnchorMessageId = targetId
        scrollAnchorOffset = 0
        jumpHighlightId = targetId
        publish()
        viewModelScope.launch {
            delay(1600)
            if (jumpHighlightId == targetId) {
                jumpHighlightId = null
                publish()
            }
        }
    }

    // ---- Вложения ----

    fun onToggleAttachmentMenu() {
        if (voicePhase !is GroupVoiceComposerPhase.Idle) return
        attachmentMenuOpen = !attachmentMenuOpen
        publish()
    }

    fun onDismissAttachmentMenu() {
        if (!attachmentMenuOpen) return
        attachmentMenuOpen = false
        publish()
    }

    fun onAttachmentKindSelected(kind: GroupAttachmentKind) {
        // The picker for the kind is launched by the composer; here the menu only closes.
        attachmentMenuOpen = false
        publish()
    }

    fun onAttachmentUrisPicked(kind: GroupAttachmentKind, uris: List<Uri>) {
        if (voicePhase !is GroupVoiceComposerPhase.Idle) return
        val cr = contentResolver ?: return
        if (uris.isEmpty()) return
        val available = GroupChatRepository.MAX_ATTACHMENTS - attachments.size
        attachmentMenuOpen = false
        if (available <= 0) {
            snackMessage = "Можно прикрепить не более ${GroupChatRepository.MAX_ATTACHMENTS} файлов"
            publish()
            return
        }
        val added = uris.take(available).map { uri ->
            val meta = DmAttachmentMetadata.resolve(cr, uri)
            GroupAttachmentUi(
                localId = "att_" + UUID.randomUUID().toString(),
                displayName = meta.displayName,
                kind = when (kind) {
                    GroupAttachmentKind.Photo -> "photo"
                    GroupAttachmentKind.Video -> "video"
                    GroupAttachmentKind.Music -> "music"
                    // For documents the resolved metadata decides the wire kind.
                    GroupAttachmentKind.Document -> meta.kind
                },
                uri = uri,
                mimeType = meta.mime,
            )
        }
        attachments = attachments + added
        if (uris.size > available) {
            snackMessage = "Можно прикрепить не более ${GroupChatRepository.MAX_ATTACHMENTS} файлов"
        }
        publish()
    }

    fun onRemoveAttachment(attachmentId: String) {
        attachments = attachments.filterNot { it.localId == attachmentId }
        publish()
    }

    // ---- Действия с сообщениями ----

    fun deleteMessage(message: GroupChatMessageUiModel) {
        val client = realtimeClient
        if (client == null) {
            snackMessage = "Нет соединения с сервером"
            publish()
            return
        }
        client.emitGroupChatDelete(message.id) { ack ->
            viewModelScope.launch { DeleteMessageResult(ack, this@GroupChatViewModel, message).apply() }
        }
    }

    fun toggleReaction(message: GroupChatMessageUiModel, emoji: String) {
        val api = rest ?: return
        viewModelScope.launch {
            val body = JSONObject().put("scope", "groupchat").put("chatId", chatId)
            // Tapping my current reaction removes it; any other emoji replaces it. The new counts
            // arrive through the groupchat reaction event.
            val res = if (message.myReaction == emoji) {
                api.delete("messages/${message.id}/reactions", body)
            } else {
                api.post("messages/${message.id}/reactions", body.put("emoji", emoji))
            }
            if (!res.ok) {
                snackMessage = res.errorMessage
                publish()
            }
        }
    }

    fun togglePin(message: GroupChatMessageUiModel) {
        val api = rest ?: return
        viewModelScope.launch {
            val pinned = pinnedMessageId == message.id
            val body = JSONObject().put("scope", "groupchat").put("chatId", chatId)
            activeTopicId?.let { body.put("topicId", it) }
            val resp = api.post("messages/${message.id}/${if (pinned) "unpin" else "pin"}", body)
            if (!resp.ok) {
                snackMessage = resp.errorMessage
                publish()
            }
            // Re-fetched after a failure too, so the bar matches the server either way.
            refreshPinned()
        }
    }

    fun unpinCurrent() {
        val id = pinnedMessageId ?: return
        messages.firstOrNull { it.id == id }?.let { togglePin(it); return }
        val api = rest ?: return
        viewModelScope.launch {
            val body = JSONObject().put("scope", "groupchat").put("chatId", chatId)
            activeTopicId?.let { body.put("topicId", it) }
            val resp = api.post("messages/$id/unpin", body)
            if (!resp.ok) {
                snackMessage = resp.errorMessage
                publish()
            }
            refreshPinned()
        }
    }

    fun forward(message: GroupChatMessageUiModel, target: ForwardTarget) {
        val api = rest ?: return
        val body = ForwardEnvelope.build(
            "groupchat",
            message.id,
            message.senderId,
            message.senderLabel,
            GroupChatMapper.previewTextFromUi(message),
        )
        viewModelScope.launch { ForwardJob(target, api, body, this@GroupChatViewModel).run() }
    }

    // ---- Голосовые ----

    internal fun publishVoiceComposer(phase: VoiceRecorderPhase) {
        val elapsed = voiceRecorder?.elapsedMs?.value ?: 0L
        voicePhase = when (phase) {
            VoiceRecorderPhase.Idle -> GroupVoiceComposerPhase.Idle
            VoiceRecorderPhase.Preparing -> GroupVoiceComposerPhase.Recording(0L)
            is VoiceRecorderPhase.Recording ->
                if (phase.locked) GroupVoiceComposerPhase.Locked(elapsed) else GroupVoiceComposerPhase.Recording(elapsed)
            VoiceRecorderPhase.Finalizing -> GroupVoiceComposerPhase.Locked(elapsed)
            is VoiceRecorderPhase.Preview -> GroupVoiceComposerPhase.Preview(phase.durationMs)
            is VoiceRecorderPhase.Error -> GroupVoiceComposerPhase.Error(phase.message)
        }
        publish()
    }

    fun onVoicePermissionResult(granted: Boolean) {
        if (granted) return
        voicePhase = GroupVoiceComposerPhase.Error("Нет доступа к микрофону")
        publish()
        viewModelScope.launch {
            delay(1800)
            if (voicePhase is GroupVoiceComposerPhase.Error) {
                voicePhase = GroupVoiceComposerPhase.Idle
                publish()
            }
        }
    }

    fun onVoiceRecordStart() {
        val recorder = voiceRecorder ?: return
        // Recording starts only from an empty composer.
        if (attachments.isNotEmpty() || composerText.isNotBlank() || editing != null) return
        viewModelScope.launch {
            voicePlaybackController?.stop()
            VoiceRecordStartJob(recorder, this@GroupChatViewModel).run()
        }
    }

    fun onVoiceRecordLock() {
        val recorder = voiceRecorder ?: return
        recorder.isLocked = true
        recorder.setCancelHint(false)
    }

    fun onVoiceCancelHint(show: Boolean) {
        voiceRecorder?.setCancelHint(show)
    }

    fun onVoiceRecordRelease() {
        viewModelScope.launch { voiceRecorder?.stopToPreview() }
    }

    fun onVoiceRecordCancel() {
        viewModelScope.launch {
            voiceRecorder?.cancel()
            voicePlaybackController?.stop()
        }
    }

    fun onVoiceLockedStop() {
        viewModelScope.launch { voiceRecorder?.stopToPreview() }
    }

    fun onVoicePreviewPlayPause() {
        val preview = voiceRecorder?.phase?.value as? VoiceRecorderPhase.Preview ?: return
        val player = voicePlaybackController ?: return
        if (voicePreviewPlaying) player.pause() else player.playFile("preview:local", preview.file, preview.durationMs)
    }

    fun onVoicePreviewSeek(fraction: Float) {
        voicePlaybackController?.seekFraction("preview:local", fraction)
    }

    fun onVoicePreviewDelete() {
        voicePlaybackController?.stop()
        voiceRecorder?.discardPreview()
    }

    fun onVoicePreviewSend() {
        val recorder = voiceRecorder ?: return
        if (mediaSendRepository == null) {
            snackMessage = "Отправка голосовых сейчас недоступна"
            publish()
            return
        }
        // The preview stays in place until a send can actually start.
        if (lockReason() != null || sendGuard.get()) return
        val staged = recorder.takePreviewForSend() ?: return
        voicePlaybackController?.stop()
        val voice = GroupAttachmentUi(
            localId = "voice_" + UUID.randomUUID().toString(),
            displayName = staged.displayName,
            kind = "voice",
            privateFile = staged.file,
            mimeType = staged.mime,
        )
        enqueueMediaSend(listOf(voice), "")
    }

    fun onVoiceBubblePlayPause(storageKey: String?, durationMs: Long?) {
        val key = storageKey?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val player = voicePlaybackController ?: return
        val repo = authenticatedMediaRepository ?: return
        val playback = voicePlaybackUi
        if (playback?.mediaId == key && playback.playing) {
            player.pause()
            return
        }
        val knownDuration = messages.asSequence()
            .mapNotNull { it.content as? GroupMessageContent.Media }
            .flatMap { it.items.asSequence() }
            .filterIsInstance<GroupMediaUiItem.Voice>()
            .firstOrNull { it.storageKey == key }
            ?.durationMs
        viewModelScope.launch {
            VoiceBubblePlayPauseJob(repo, key, player, durationMs, knownDuration, this@GroupChatViewModel).run()
        }
    }

    fun onVoiceBubbleSeek(storageKey: String?, fraction: Float) {
        val key = storageKey ?: return
        voicePlaybackController?.seekFraction(key, fraction)
    }

    /** Fills in a voice item's duration once the player knows it. */
    internal fun enrichVoiceDurationInTimeline(mediaId: String, durationMs: Long) {
        messages = messages.map { msg ->
            val content = msg.content as? GroupMessageContent.Media ?: return@map msg
            if (content.items.none { it is GroupMediaUiItem.Voice && it.storageKey == mediaId && (it.durationMs ?: 0L) <= 0L }) {
                return@map msg
            }
            msg.copy(
                content = content.copy(
                    items = content.items.map { item ->
                        if (item is GroupMediaUiItem.Voice && item.storageKey == mediaId) item.copy(durationMs = durationMs) else item
                    },
                ),
            )
        }
    }

    // ---- Просмотр изображений ----

    fun openImageViewer(messageId: String, storageKey: String, displayName: String? = null) {
        val key = storageKey.trim()
        if (messageId.isBlank() || key.isEmpty()) return
        imageViewer = DmImageViewerState(messageId.trim(), "pt:$key", DmImageViewerSource.Plaintext(key), displayName)
        imageInfo = null
        publish()
    }

    fun closeImageViewer() {
        imageViewer = null
        imageInfo = null
        imageExportBusy = false
        publish()
    }

    fun showImageInfo() {
        val viewer = imageViewer ?: return
        val source = viewer.source as? DmImageViewerSource.Plaintext ?: return
        val rows = mutableListOf<Pair<String, String>>()
        rows += "Тип" to "Обычное изображение"
        rows += "Файл" to (viewer.displayName ?: source.storageKey.substringAfterLast('/'))
        messages.firstOrNull { it.id == viewer.messageId }?.let { msg ->
            rows += "Отправитель" to msg.senderLabel
            if (msg.timeText.isNotBlank()) rows += "Время" to msg.timeText
        }
        imageInfo = DmImageInfoUi(rows)
        publish()
    }

    fun dismissImageInfo() {
        if (imageInfo == null) return
        imageInfo = null
        publish()
    }

    private fun viewerExportSource(): DmImageExportHelper.Source? {
        val viewer = imageViewer ?: return null
        val source = viewer.source as? DmImageViewerSource.Plaintext ?: return null
        return DmImageExportHelper.Source.AuthenticatedUrl(source.storageKey, displayName = viewer.displayName)
    }

    fun saveViewerImageToGallery() {
        val helper = imageExportHelper ?: return
        if (imageExportBusy) return
        val source = viewerExportSource() ?: return
        imageExportBusy = true
        publish()
        viewModelScope.launch {
            snackMessage = when (helper.saveToGallery(source)) {
                DmImageExportHelper.SaveResult.Ok -> "Сохранено в галерею"
                DmImageExportHelper.SaveResult.Failed -> "Не удалось сохранить изображение"
                DmImageExportHelper.SaveResult.NotReady -> "Изображение ещё не готово"
            }
            imageExportBusy = false
            publish()
        }
    }

    fun shareViewerImage() {
        val helper = imageExportHelper ?: return
        if (imageExportBusy) return
        val source = viewerExportSource() ?: return
        imageExportBusy = true
        publish()
        viewModelScope.launch {
            when (val res = helper.prepareShare(source)) {
                is DmImageExportHelper.ShareResult.Ok -> pendingShareIntent = res.intent
                DmImageExportHelper.ShareResult.Failed -> snackMessage = "Не удалось подготовить изображение"
                DmImageExportHelper.ShareResult.NotReady -> snackMessage = "Изображение ещё не готово"
            }
            imageExportBusy = false
            publish()
        }
    }

    /** One-shot read: the intent is returned once and then cleared. */
    fun consumePendingShareIntent(): Intent? {
        val intent = pendingShareIntent ?: return null
        pendingShareIntent = null
        publish()
        return intent
    }

    // ---- Одноразовые сигналы UI ----

    fun onConsumeFollowBottom() {
        if (!followBottom) return
        followBottom = false
        publish()
    }

    fun onConsumeInitialScroll() {
        if (!initialScrollPending) return
        initialScrollPending = false
        publish()
    }

    fun onConsumeScrollAnchor() {
        if (scrollAnchorMessageId == null) return
        scrollAnchorMessageId = null
        scrollAnchorOffset = 0
        publish()
    }

    fun onConsumeSnack() {
        if (snackMessage == null) return
        snackMessage = null
        publish()
    }

    override fun onCleared() {
        realtimeClient?.clearActiveGroupChat(chatId)
        activeChatTracker?.clearGroup(chatId)
        voiceRecorder?.releaseAll()
        voicePlaybackController?.stop()
        super.onCleared()
    }

    class Factory(
        private val groupId: String,
        private val selfUserInternalId: String,
        private val fallbackTitle: String,
        private val fallbackAvatarKey: String?,
        private val topicId: String?,
        private val topicTitleHint: String?,
        private val groupTitleHint: String?,
        private val topicWriteModeHint: String?,
        private val groupChatRepository: GroupChatRepository,
        private val mediaSendRepository: GroupChatMediaSendRepository? = null,
        private val realtimeClient: LorroliaRealtimeClient? = null,
        private val activeChatTracker: DmActiveChatTracker? = null,
        private val authenticatedMediaRepository: AuthenticatedMediaRepository? = null,
        private val voiceRecorder: VoiceRecorder? = null,
        private val voicePlaybackController: VoicePlaybackController? = null,
        private val contentResolver: ContentResolver? = null,
        private val imageExportHelper: DmImageExportHelper? = null,
        private val onGroupDialogsPatch: ((GroupDialogsRealtimePatch) -> Unit)? = null,
        private val rest: LorroliaRest? = null,
        private val onAuthExpired: () -> Unit,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(GroupChatViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return GroupChatViewModel(
                    groupId = groupId,
                    selfUserInternalId = selfUserInternalId,
                    fallbackTitle = fallbackTitle,
                    fallbackAvatarKey = fallbackAvatarKey,
                    topicId = topicId,
                    topicTitleHint = topicTitleHint,
                    groupTitleHint = groupTitleHint,
                    topicWriteModeHint = topicWriteModeHint,
                    repository = groupChatRepository,
                    mediaSendRepository = mediaSendRepository,
                    realtimeClient = realtimeClient,
                    activeChatTracker = activeChatTracker,
                    authenticatedMediaRepository = authenticatedMediaRepository,
                    voiceRecorder = voiceRecorder,
                    voicePlaybackController = voicePlaybackController,
                    contentResolver = contentResolver,
                    imageExportHelper = imageExportHelper,
                    onGroupDialogsPatch = onGroupDialogsPatch,
                    rest = rest,
                    onAuthExpired = onAuthExpired,
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
    }
}

private val messageJson = Json { ignoreUnknownKeys = true }

/** Decodes a message object from a REST answer; `null` when it does not fit the DTO. */
internal fun parseMessageJson(obj: JSONObject): GroupChatMessageDto? =
    runCatching { messageJson.decodeFromString(GroupChatMessageDto.serializer(), obj.toString()) }.getOrNull()

/** Local copy of an edit when the server sends no message back. */
internal fun GroupChatMessageUiModel.editedLocally(text: String): GroupChatMessageUiModel =
    copy(
        content = when (val c = content) {
            is GroupMessageContent.Media -> c.copy(caption = text)
            else -> GroupMessageContent.Text(text)
        },
        edited = true,
    )

private fun membersLabel(count: Int): String {
    val mod100 = count % 100
    val mod10 = count % 10
    val word = when {
        mod100 in 11..14 -> "участников"
        mod10 == 1 -> "участник"
        mod10 in 2..4 -> "участника"
        else -> "участников"
    }
    return "$count $word"
}

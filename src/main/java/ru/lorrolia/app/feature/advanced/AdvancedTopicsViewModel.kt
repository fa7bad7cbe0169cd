/*
 * Holds the screen state for a forum-style group chat: it loads the chat's metadata and topic
 * list, filters topics by a search query, and handles creating, renaming and deleting topics, all
 * exposed as one AdvancedTopicsUiState flow. reload fetches the metadata first and then the
 * topics, and publishReady can emit Ready only once meta is set, because it returns early while
 * meta is null. When a realtime client is supplied, its events either patch voice member counts in
 * place or start a quiet topic reload. Every UI action changes the private fields and then calls
 * publishReady, which rebuilds the whole Ready state from them.
 */
package ru.lorrolia.app.feature.advanced

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.debug.GroupChatDiag
import ru.lorrolia.app.core.debug.VoiceTopicDiag
import ru.lorrolia.app.data.groupchat.GroupChatCreateTopicResult
import ru.lorrolia.app.data.groupchat.GroupChatMapper
import ru.lorrolia.app.data.groupchat.GroupChatMeta
import ru.lorrolia.app.data.groupchat.GroupChatMetaResult
import ru.lorrolia.app.data.groupchat.GroupChatRepository
import ru.lorrolia.app.data.groupchat.GroupChatTopicUi
import ru.lorrolia.app.data.groupchat.GroupChatTopicsResult
import ru.lorrolia.app.data.realtime.GroupChatMetaTickKind
import ru.lorrolia.app.data.realtime.LorroliaRealtimeClient

class AdvancedTopicsViewModel(
    private val groupId: String,
    private val titleHint: String,
    private val avatarHint: String?,
    private val repository: GroupChatRepository,
    private val realtime: LorroliaRealtimeClient?,
    private val onSessionInvalid: () -> Unit,
) : ViewModel() {
    /**
     * Every repository call uses this normalized id, and so does the comparison against realtime
     * events; groupId itself is not read again.
     */
    private val chatId = GroupChatMapper.normalizeId(groupId)

    /**
     * The first state is Loading with fallbacks: a titleHint of "  " trims to empty, so the chat
     * id becomes the title, and a blank avatarHint becomes a null avatarKey.
     */
    private val _state = MutableStateFlow<AdvancedTopicsUiState>(
        AdvancedTopicsUiState.Loading(
            title = titleHint.trim().ifEmpty { chatId },
            avatarKey = avatarHint?.trim()?.takeIf { it.isNotEmpty() },
        ),
    )
    val state: StateFlow<AdvancedTopicsUiState> = _state.asStateFlow()

    /**
     * Stays null until the first successful loadMeta. publishReady and all topic-management
     * actions return early while it is null.
     */
    private var meta: GroupChatMeta? = null
    /**
     * The full, unfiltered topic list; publishReady derives the visible subset from it on each
     * call.
     */
    private var allTopics: List<GroupChatTopicUi> = emptyList()
    /**
     * Latest voice count per topic id from realtime events. It is cleared before each topic
     * request, so only counts that arrive while the request is running get applied to its result.
     */
    private val voiceCounts = mutableMapOf<String, Int>()
    private var query: String = ""
    private var snackMessage: String? = null
    private var createDialogOpen: Boolean = false
    private var createTitleDraft: String = ""
    private var createVoice: Boolean = false
    /**
     * While true, confirmCreateTopic returns at once, which blocks a second submit until the
     * current request settles.
     */
    private var createBusy: Boolean = false

    /**
     * The chat is registered as active with the realtime client and the collectors start before
     * the first load, so events that arrive during loading still reach voiceCounts.
     */
    init {
        realtime?.setActiveGroupChat(chatId)
        bindPresenceListeners()
        reload()
    }

    /**
     * Overlays cached counts on voice topics only. With voiceCounts {"t1": 3}, a voice topic t1
     * gets voiceMemberCount 3, while a non-voice topic t1 and any topic without an entry are
     * returned unchanged.
     */
    private fun withVoiceCounts(topics: List<GroupChatTopicUi>): List<GroupChatTopicUi> =
        topics.map { topic ->
            val count = voiceCounts[topic.id]
            if (count == null || !topic.isVoice) topic else topic.copy(voiceMemberCount = count)
        }

    private fun bindPresenceListeners() {
        // With no realtime client nothing is collected. Otherwise both collectors run until
        // viewModelScope is cancelled.
        val rt = realtime ?: return
        viewModelScope.launch {
            rt.voiceUpdated.collect { event ->
                if (GroupChatMapper.normalizeId(event.chatId) != chatId) return@collect
                val topicId = event.topicId.trim()
                if (topicId.isEmpty()) return@collect
                // Takes the larger of the two reported figures: 2 sessions and 3 members give 3.
                val count = maxOf(event.sessionCount, event.memberCount)
                VoiceTopicDiag.log(
                    "ADV_VOICE_PRESENCE_SNAPSHOT",
                    "prejoin topicId=$topicId sessionCount=$count uniqueUsers=${event.uniqueUserCount}",
                )
                // The count is stored even if the topic is not in allTopics yet, so a later
                // withVoiceCounts call can still apply it.
                voiceCounts[topicId] = count
                // changed stays false when no voice topic matches or the count is unchanged, and
                // then no new state is emitted.
                var changed = false
                allTopics = allTopics.map { topic ->
                    if (topic.id != topicId || !topic.isVoice) return@map topic
                    if (topic.voiceMemberCount == count) return@map topic
                    changed = true
                    topic.copy(voiceMemberCount = count)
                }
                if (changed) publishReady()
            }
        }
        viewModelScope.launch {
            rt.groupMetaTicks.collect { event ->
                if (GroupChatMapper.normalizeId(event.chatId) != chatId) return@collect
                // Only Topics ticks trigger a refresh; every other tick kind for this chat is
                // ignored.
                if (event.kind == GroupChatMetaTickKind.Topics) {
                    refreshTopicsQuiet()
                }
            }
        }
    }

    /**
     * Reloads topics without switching to Loading. Any non-Ok result leaves the current list and
     * state untouched.
     */
    private fun refreshTopicsQuiet() {
        viewModelScope.launch {
            voiceCounts.clear()
            when (val topicsResult = repository.loadTopics(chatId)) {
                is GroupChatTopicsResult.Ok -> {
                    allTopics = withVoiceCounts(topicsResult.topics)
                    publishReady()
                }
                else -> Unit
            }
        }
    }

    fun join() {
        viewModelScope.launch {
            // A null result means the join succeeded, and a full reload follows. Otherwise the
            // returned message is shown as a non-retryable error.
            val err = repository.joinOpenChat(chatId)
            if (err == null) reload()
            else _state.value = AdvancedTopicsUiState.Error(titleHint, avatarHint, err, canRetry = false)
        }
    }

    fun reload() {
        viewModelScope.launch {
            // The Loading title prefers the metadata from an earlier successful load over the
            // hints, so a retry keeps the real chat title.
            _state.value = AdvancedTopicsUiState.Loading(
                title = meta?.title ?: titleHint.trim().ifEmpty { chatId },
                avatarKey = meta?.avatarKey ?: avatarHint?.trim()?.takeIf { it.isNotEmpty() },
            )
            GroupChatDiag.log("ADV_TOPICS_LOAD_START", "chatId=$chatId")
            val meta = when (val metaResult = repository.loadMeta(chatId, true)) {
                is GroupChatMetaResult.Ok -> metaResult.meta
                GroupChatMetaResult.Unauthorized -> {
                    // After this call the state stays Loading; what happens next is up to the
                    // onSessionInvalid callback.
                    onSessionInvalid()
                    return@launch
                }
                GroupChatMetaResult.NotMember -> {
                    _state.value = AdvancedTopicsUiState.Error(
                        titleHint,
                        avatarHint,
                        "Вы ещё не участник этого чата",
                        canRetry = false,
                        canJoin = true,
                    )
                    return@launch
                }
                GroupChatMetaResult.Forbidden -> {
                    _state.value = AdvancedTopicsUiState.Error(
                        titleHint,
                        avatarHint,
                        "Нет доступа к этому форуму",
                        canRetry = false,
                    )
                    return@launch
                }
                GroupChatMetaResult.NotFound -> {
                    _state.value = AdvancedTopicsUiState.Error(titleHint, avatarHint, "Чат не найден", canRetry = false)
                    return@launch
                }
                GroupChatMetaResult.AdvancedUnsupported -> {
                    _state.value = AdvancedTopicsUiState.Error(
                        titleHint,
                        avatarHint,
                        "Это не расширенный чат",
                        canRetry = false,
                    )
                    return@launch
                }
                GroupChatMetaResult.NetworkError,
                GroupChatMetaResult.InvalidResponse,
                -> {
                    _state.value = AdvancedTopicsUiState.Error(
                        titleHint,
                        avatarHint,
                        "Не удалось загрузить форум",
                        canRetry = true,
                    )
                    GroupChatDiag.log("ADV_TOPICS_LOAD_FAIL", "chatId=$chatId stage=meta")
                    return@launch
                }
            }
            // The qualified this is required because the local val meta shadows the property.
            this@AdvancedTopicsViewModel.meta = meta
            // This clear runs after the metadata succeeds and before the topic request, the same
            // order refreshTopicsQuiet uses.
            voiceCounts.clear()
            when (val topicsResult = repository.loadTopics(chatId)) {
                is GroupChatTopicsResult.Ok -> {
                    allTopics = withVoiceCounts(topicsResult.topics)
                    GroupChatDiag.log("ADV_TOPICS_LOAD_SUCCESS", "chatId=$chatId count=${allTopics.size}")
                    publishReady()
                }
                // As with the metadata case, the state stays Loading here.
                GroupChatTopicsResult.Unauthorized -> onSessionInvalid()
                GroupChatTopicsResult.Forbidden -> {
                    _state.value = AdvancedTopicsUiState.Error(
                        meta.title,
                        meta.avatarKey ?: avatarHint,
                        "Нет доступа к темам",
                        canRetry = false,
                    )
                }
                GroupChatTopicsResult.NotFound -> {
                    _state.value = AdvancedTopicsUiState.Error(
                        meta.title,
                        meta.avatarKey ?: avatarHint,
                        "Чат не найден",
                        canRetry = false,
                    )
                }
                is GroupChatTopicsResult.Rejected -> {
                    _state.value = AdvancedTopicsUiState.Error(
                        meta.title,
                        meta.avatarKey ?: avatarHint,
                        topicsResult.message,
                        canRetry = true,
                    )
                    GroupChatDiag.log("ADV_TOPICS_LOAD_FAIL", "chatId=$chatId error=rejected")
                }
                GroupChatTopicsResult.NetworkError,
                GroupChatTopicsResult.InvalidResponse,
                -> {
                    _state.value = AdvancedTopicsUiState.Error(
                        meta.title,
                        meta.avatarKey ?: avatarHint,
                        "Не удалось загрузить темы",
                        canRetry = true,
                    )
                    GroupChatDiag.log("ADV_TOPICS_LOAD_FAIL", "chatId=$chatId error=network")
                }
            }
        }
    }

    fun onQueryChange(value: String) {
        // The raw text is stored so the field shows exactly what was typed; trimming happens only
        // when filtering.
        query = value
        publishReady()
    }

    fun consumeSnack() {
        snackMessage = null
        publishReady()
    }

    fun openCreateDialog() {
        // Does nothing until metadata has loaded and only opens for users whose metadata allows
        // managing topics.
        val current = meta ?: return
        if (!current.canManageTopics) return
        createDialogOpen = true
        createTitleDraft = ""
        publishReady()
    }

    fun dismissCreateDialog() {
        createDialogOpen = false
        createTitleDraft = ""
        createVoice = false
        publishReady()
    }

    fun onCreateVoiceChange(voice: Boolean) {
        createVoice = voice
        publishReady()
    }

    fun onCreateTitleChange(value: String) {
        // The draft is capped at 120 characters; longer input is cut off silently.
        createTitleDraft = value.take(120)
        publishReady()
    }

    fun renameTopic(topic: GroupChatTopicUi, title: String, iconEmoji: String? = null) {
        val current = meta ?: return
        if (!current.canManageTopics) return
        viewModelScope.launch {
            // The repository returns an error message, or null on success; null becomes the
            // success snack.
            snackMessage = repository.renameTopic(chatId, topic.id, title, iconEmoji)
                ?: "Тема переименована"
            // The refresh runs in its own coroutine, so publishReady shows the snack right away
            // and the list updates only when that refresh completes.
            refreshTopicsQuiet()
            publishReady()
        }
    }

    fun deleteTopic(topic: GroupChatTopicUi) {
        val current = meta ?: return
        if (!current.canManageTopics) return
        viewModelScope.launch {
            // Works the same way as renameTopic: a null result means success and shows the
            // deletion snack.
            snackMessage = repository.deleteTopic(chatId, topic.id) ?: "Тема удалена"
            refreshTopicsQuiet()
            publishReady()
        }
    }

    fun confirmCreateTopic(iconEmoji: String? = null) {
        // The checks run in order: busy, metadata loaded, permission, then a non-blank title. A
        // blank title only shows a snack and leaves the dialog open.
        if (createBusy) return
        val current = meta ?: return
        if (!current.canManageTopics) return
        val title = createTitleDraft.trim()
        if (title.isEmpty()) {
            snackMessage = "Укажите название темы"
            publishReady()
            return
        }
        createBusy = true
        // Publishing here, before the request, lets the UI show the busy state while the request
        // runs.
        publishReady()
        viewModelScope.launch {
            when (val result = repository.createTextTopic(
                chatId = chatId,
                title = title,
                iconEmoji = iconEmoji,
                topicType = if (createVoice) "voice" else "chat",
            )) {
                is GroupChatCreateTopicResult.Ok -> {
                    createBusy = false
                    createDialogOpen = false
                    createTitleDraft = ""
                    // The snack text is chosen before createVoice is reset, so voice creation gets
                    // its own message.
                    snackMessage = if (createVoice) "Голосовая комната создана" else "Тема создана"
                    createVoice = false
                    // distinctBy keeps the first entry with a given id, so an existing entry wins
                    // over the returned one. The reload that follows then replaces the list with
                    // the server's version.
                    allTopics = (allTopics + result.topic).distinctBy { it.id }
                    publishReady()
                    reload()
                }
                GroupChatCreateTopicResult.Unauthorized -> {
                    // createBusy is cleared, but no state is published before onSessionInvalid
                    // runs.
                    createBusy = false
                    onSessionInvalid()
                }
                GroupChatCreateTopicResult.Forbidden -> {
                    createBusy = false
                    snackMessage = "Нет права создавать темы"
                    publishReady()
                }
                is GroupChatCreateTopicResult.Rejected -> {
                    createBusy = false
                    snackMessage = result.message
                    publishReady()
                }
                GroupChatCreateTopicResult.NetworkError,
                GroupChatCreateTopicResult.InvalidResponse,
                -> {
                    createBusy = false
                    snackMessage = "Не удалось создать тему"
                    publishReady()
                }
            }
        }
    }

    private fun publishReady() {
        // With no metadata this emits nothing, so updates to query, snack and dialog fields stay
        // invisible until the metadata loads.
        val m = meta ?: return
        val filter = query.trim()
        val visible = if (filter.isEmpty()) {
            allTopics
        } else {
            // The match is a case-insensitive substring test using Locale.ROOT: a query of "  ОБ "
            // becomes "об" and matches a topic titled "Общий".
            val normalized = filter.lowercase(Locale.ROOT)
            allTopics.filter { it.title.lowercase(Locale.ROOT).contains(normalized) }
        }
        _state.value = AdvancedTopicsUiState.Ready(
            title = m.title,
            avatarKey = m.avatarKey ?: avatarHint?.trim()?.takeIf { it.isNotEmpty() },
            subtitle = "Расширенный чат · темы",
            topics = visible,
            query = query,
            canCreateTopic = m.canManageTopics,
            createBusy = createBusy,
            createDialogOpen = createDialogOpen,
            createTitleDraft = createTitleDraft,
            createVoice = createVoice,
            snackMessage = snackMessage,
        )
    }

    /**
     * Builds the view model from the constructor arguments. require throws
     * IllegalArgumentException for any requested class that AdvancedTopicsViewModel cannot be
     * assigned to, and the unchecked cast is suppressed.
     */
    class Factory(
        private val groupId: String,
        private val titleHint: String,
        private val avatarHint: String?,
        private val repository: GroupChatRepository,
        private val realtime: LorroliaRealtimeClient?,
        private val onSessionInvalid: () -> Unit,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(AdvancedTopicsViewModel::class.java)) {
                "Unknown ViewModel: ${modelClass.name}"
            }
            return AdvancedTopicsViewModel(
                groupId = groupId,
                titleHint = titleHint,
                avatarHint = avatarHint,
                repository = repository,
                realtime = realtime,
                onSessionInvalid = onSessionInvalid,
            ) as T
        }
    }
}

/*
 * Drives the dialogs list screen: it loads dialog sources through the repository into one shared
 * snapshot cache, and nearly every change ends in publishFromCache. Those changes are load
 * progress, realtime patches, optimistic previews, search and category changes, and E2EE preview
 * re-decryption; publishFromCache rebuilds the UI state from the cache. Only one load runs at a
 * time, since loadJob gates initial load, refresh, retry and quiet refresh alike. Each finished
 * load sets the failed-source and partial-error copy, which stays in fields and is read on every
 * later publish. A completed manual refresh is also sent as a one-shot event through a buffered
 * channel.
 */
package ru.lorrolia.app.feature.dialogs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import ru.lorrolia.app.core.debug.LorroliaStartupTiming
import ru.lorrolia.app.data.dialogs.DialogsLoadResult
import ru.lorrolia.app.data.dialogs.DialogsMapper
import ru.lorrolia.app.data.dialogs.DialogsRepository
import ru.lorrolia.app.data.dialogs.DialogsSourceOutcome
import ru.lorrolia.app.data.e2ee.E2eeRepository
import ru.lorrolia.app.data.realtime.DialogsRealtimePatch
import ru.lorrolia.app.data.realtime.GroupDialogsRealtimePatch

/**
 * Passing null for any of the optional flows means that observer is never started;
 * e2eeRepositoryProvider is called again at each use, so its answer can change over time.
 */
internal class DialogsViewModel(
    private val repository: DialogsRepository,
    private val currentUserId: String?,
    private val e2eeRepositoryProvider: () -> E2eeRepository?,
    private val e2eeRuntimeReady: StateFlow<Boolean>?,
    private val onSessionInvalid: () -> Unit,
    private val dialogsRealtimePatches: SharedFlow<DialogsRealtimePatch>? = null,
    private val groupDialogsRealtimePatches: SharedFlow<GroupDialogsRealtimePatch>? = null,
    private val railActivity: SharedFlow<Unit>? = null,
) : ViewModel() {

    /**
     * Bumped once per started load; a manual load sends its completion event only while its
     * captured value still equals this.
     */
    private var refreshRevision: Long = 0L

    /**
     * Kept so a new rehydrate cancels the previous one, and only the latest remap can publish.
     */
    private var rehydrateJob: Job? = null

    /** Сколько раз превью личных диалогов были перерасшифрованы и заменены. */
    var previewRehydrateCount = 0
        private set

    /**
     * Starts as Loading so the screen shows a spinner before the first load's coroutine runs.
     */
    private val _state = MutableStateFlow<DialogsUiState>(
        DialogsUiState.Loading(),
    )
    val state: StateFlow<DialogsUiState> = _state.asStateFlow()

    /**
     * trySend on a buffered channel does not suspend; receiveAsFlow hands each event to a single
     * collector.
     */
    private val eventChannel = Channel<DialogsUiEvent>(Channel.BUFFERED)
    val events: Flow<DialogsUiEvent> = eventChannel.receiveAsFlow()

    /**
     * The only list cache: loads, realtime patches, optimistic previews and rehydrate all write
     * here, and publishFromCache reads it.
     */
    internal val snapshots = DialogsSourceSnapshots()
    /** Последняя обработанная историческая ревизия ключей E2EE (см. [rehydrateDirectE2eePreviews]). */
    internal var lastHandledHistoricalRevision: Long = -1L

    /**
     * Kept between publishes so patches, query edits and category changes keep showing the last
     * load's error banner.
     */
    private var failedSources: Set<DialogsSource> = emptySet()
    private var partialErrorTitle: String? = null
    private var partialErrorSubtitle: String? = null
    /**
     * Query and category are applied only when publishing; the snapshots themselves stay
     * unfiltered.
     */
    private var query: String = ""
    private var selectedCategory: DialogsCategory = DialogsCategory.ALL
    private var loadJob: Job? = null
    /** Число запущенных циклов загрузки (пропущенные дубли не считаются). */
    var networkLoadCount: Int = 0
        private set
    /**
     * Set by the first initial load, so a second initial load is skipped while it is still
     * running.
     */
    private var initialLoadStarted = false
    private var firstContentLogged = false
    /**
     * Start point for the one-off first-content timing in logFirstContentIfNeeded.
     */
    private val viewModelCreatedAtNanos = System.nanoTime()

    init {
        LorroliaStartupTiming.log("dialogs_viewmodel_created")
        // The first load decrypts direct previews only if E2EE is already ready; otherwise they
        // are re-decrypted later by the rehydrate paths.
        load(sources = DialogsSource.entries.toSet(), initial = true, manual = false, runE2eeHeavyWork = e2eeRuntimeReady?.value == true)
        observeE2eePreviewRehydrate()
        observeRealtimeDialogPatches()
        observeGroupRealtimeDialogPatches()
        observeRailActivity()
    }

    /** Активность рейла: с задержкой тихо обновляем список, без `isRefreshing`. */
    private fun observeRailActivity() {
        val activity = railActivity ?: return
        viewModelScope.launch {
            // collectLatest cancels the pending delay on every new event, so a burst collapses:
            // events at 0, 500 and 1000 ms give one refresh at about 2500 ms.
            activity.collectLatest {
                delay(1_500L)
                refreshQuietly()
            }
        }
    }

    /**
     * Тихое обновление всех источников без `isRefreshing`; пропускаем, пока уже идёт цикл загрузки.
     */
    fun refreshQuietly() {
        // Quiet refresh never queues; if a load is in flight the request is simply dropped.
        if (loadJob?.isActive == true) return
        // Heavy preview decryption runs if the runtime flag is true or a repository is already
        // available.
        val runHeavy = e2eeRuntimeReady?.value == true || e2eeRepositoryProvider() != null
        load(
            sources = DialogsSource.entries.toSet(),
            initial = false,
            manual = false,
            runE2eeHeavyWork = runHeavy,
            quiet = true,
        )
    }

    private fun observeRealtimeDialogPatches() {
        val patches = dialogsRealtimePatches ?: return
        viewModelScope.launch {
            patches.collect { patch ->
                val changed = snapshots.patchDirectRealtime(
                    peerId = patch.peerId,
                    preview = patch.previewText,
                    activityIso = patch.timestampIso,
                    sortAtMillis = patch.sortAtMillis,
                    unreadDelta = patch.unreadDelta,
                )
                // Current refreshing and pending flags are passed through, so a patch arriving
                // mid-load does not hide the spinner.
                if (changed) {
                    publishFromCache(isRefreshing = currentRefreshing(), pendingSources = currentPendingSources())
                }
            }
        }
    }

    private fun observeGroupRealtimeDialogPatches() {
        val patches = groupDialogsRealtimePatches ?: return
        viewModelScope.launch {
            patches.collect { patch ->
                val changed = snapshots.patchGroupRealtime(
                    groupId = patch.groupId,
                    preview = patch.previewText,
                    activityIso = patch.timestampIso,
                    sortAtMillis = patch.sortAtMillis,
                    unreadDelta = patch.unreadDelta,
                    titleFallback = patch.titleFallback,
                    avatarKeyFallback = patch.avatarKeyFallback,
                    removed = patch.removed,
                    clearUnread = patch.clearUnread,
                )
                if (changed) {
                    publishFromCache(isRefreshing = currentRefreshing(), pendingSources = currentPendingSources())
                }
            }
        }
    }

    /** Оптимистичный предпросмотр: свой plaintext в списке сразу, без сети. */
    fun applyOptimisticDirectPreview(peerId: String, preview: String, createdAtIso: String?) {
        // A null or unparseable timestamp falls back to the current time, so the optimistic row
        // sorts to the top.
        val sortAtMillis = DialogsMapper.parseIsoMillis(createdAtIso)
            ?: System.currentTimeMillis()
        // unreadDelta is 0 because this is the user's own message; the result of the patch is
        // ignored and the list is always republished.
        snapshots.patchDirectRealtime(
            peerId = peerId,
            preview = preview,
            activityIso = createdAtIso,
            sortAtMillis = sortAtMillis,
            unreadDelta = 0,
        )
        publishFromCache(isRefreshing = currentRefreshing(), pendingSources = currentPendingSources())
    }

    /** Применяет групповой патч к снапшотам источников и публикует список при изменении. */
    fun applyGroupDialogPatch(patch: GroupDialogsRealtimePatch) {
        val changed = snapshots.patchGroupRealtime(
            groupId = patch.groupId,
            preview = patch.previewText,
            activityIso = patch.timestampIso,
            sortAtMillis = patch.sortAtMillis,
            unreadDelta = patch.unreadDelta,
            titleFallback = patch.titleFallback,
            avatarKeyFallback = patch.avatarKeyFallback,
            removed = patch.removed,
            clearUnread = patch.clearUnread,
        )
        if (changed) {
            publishFromCache(isRefreshing = currentRefreshing(), pendingSources = currentPendingSources())
        }
    }

    /** Сбрасываем бейдж непрочитанного группы локально, без ожидания загрузки. */
    fun clearGroupUnread(groupId: String) {
        // Only republishes when the snapshot really changed, e.g. when the group had a non-zero
        // badge.
        val changed = snapshots.clearGroupUnread(groupId)
        if (changed) {
            publishFromCache(isRefreshing = currentRefreshing(), pendingSources = currentPendingSources())
        }
    }

    fun onQueryChange(value: String) {
        // No equality check here: every keystroke refilters and republishes.
        query = value
        publishFromCache(isRefreshing = currentRefreshing(), pendingSources = currentPendingSources())
    }

    fun onCategorySelected(category: DialogsCategory) {
        // Reselecting the current category is a no-op and publishes nothing.
        if (selectedCategory == category) {
            return
        }
        selectedCategory = category
        publishFromCache(isRefreshing = currentRefreshing(), pendingSources = currentPendingSources())
    }

    /** Pull-to-refresh всех источников. */
    fun refresh() {
        // A refresh already shown as in progress is not restarted; the loadJob check below also
        // covers quiet loads, which do not set isRefreshing.
        if (currentRefreshing()) {
            return
        }
        if (loadJob?.isActive == true) return
        load(sources = DialogsSource.entries.toSet(), initial = false, manual = true, runE2eeHeavyWork = e2eeRuntimeReady?.value == true || e2eeRepositoryProvider() != null)
    }

    /** Частичный retry только по упавшим источникам (или по всем, если упавших нет). */
    fun retry() {
        if (loadJob?.isActive == true) return
        // With no recorded failures, such as after an Error state that cleared them, retry reloads
        // every source.
        val sources = if (failedSources.isEmpty()) {
            DialogsSource.entries.toSet()
        } else {
            failedSources
        }
        load(
            sources = sources,
            initial = snapshots.isEmpty(),
            manual = false,
            runE2eeHeavyWork = e2eeRuntimeReady?.value == true || e2eeRepositoryProvider() != null,
        )
    }

    /**
     * Пересчитываем превью личных диалогов, когда E2EE становится готов
     * и когда меняется историческая ревизия ключей.
     */
    private fun observeE2eePreviewRehydrate() {
        // Without a readiness flow, neither rehydrate observer is started.
        val ready = e2eeRuntimeReady ?: return
        viewModelScope.launch {
            // A StateFlow replays its current value, so if E2EE is already ready at subscription a
            // rehydrate is attempted at once.
            ready.collect { ready ->
                if (ready) rehydrateDirectE2eePreviews()
            }
        }
        // Отдельный наблюдатель: после готовности E2EE смена исторической ревизии ключей
        // пересчитывает превью; уже обработанную ревизию повторно не берём.
        viewModelScope.launch {
            // Suspends until readiness first becomes true; later drops back to false do not stop
            // the revision observer.
            ready.first { it }
            // The provider is read once, after readiness; if it returns null, revision changes are
            // never observed.
            e2eeRepositoryProvider()?.historicalIdentityRevision?.collect { revision ->
                if (revision == lastHandledHistoricalRevision) return@collect
                lastHandledHistoricalRevision = revision
                // Revisions of 0 or below are recorded as handled but do not trigger a rehydrate.
                if (revision > 0) rehydrateDirectE2eePreviews()
            }
        }
    }

    /** Перерасшифровывает превью личных диалогов и публикует список, если они изменились. */
    private fun rehydrateDirectE2eePreviews() {
        // Nothing to re-decrypt before the first direct items arrive, and decryption needs a user
        // id and some E2EE availability.
        if (snapshots.rawDirect.isEmpty()) return
        val userId = currentUserId
        if (userId.isNullOrBlank()) return
        if (e2eeRepositoryProvider() == null && e2eeRuntimeReady?.value != true) return
        // Cancelling first keeps an older, slower remap from overwriting a newer result.
        rehydrateJob?.cancel()
        rehydrateJob = viewModelScope.launch {
            val updated = repository.remapDirectDialogs(snapshots.rawDirect)
            // Structural equality with the current items: unchanged previews cause no publish and
            // no count bump.
            if (updated == snapshots.direct) return@launch
            previewRehydrateCount++
            snapshots.replaceDirectItems(updated)
            publishFromCache(isRefreshing = currentRefreshing(), pendingSources = currentPendingSources())
        }
    }

    /**
     * Read back from the published state; Loading and Error both count as not refreshing.
     */
    private fun currentRefreshing(): Boolean = (_state.value as? DialogsUiState.Content)?.isRefreshing
        ?: (_state.value as? DialogsUiState.Empty)?.isRefreshing
        ?: false

    /**
     * Loading counts as pending sources and Error does not, so publishing from Loading keeps the
     * spinner while the cache is empty.
     */
    private fun currentPendingSources(): Boolean = (_state.value as? DialogsUiState.Content)?.pendingSources
        ?: (_state.value as? DialogsUiState.Empty)?.pendingSources
        ?: (_state.value is DialogsUiState.Loading)

    private fun load(
        sources: Set<DialogsSource>,
        initial: Boolean,
        manual: Boolean,
        runE2eeHeavyWork: Boolean,
        quiet: Boolean = false,
    ) {
        // A duplicate initial request during an active load is logged under its own label before
        // the general in-flight check below.
        if (initial) {
            if (initialLoadStarted && loadJob?.isActive == true) {
                LorroliaStartupTiming.log("dialogs_initial_load_skipped_duplicate")
                return
            }
            initialLoadStarted = true
        }
        // Один сетевой цикл за раз: пока идёт загрузка, новые запуски пропускаем.
        if (loadJob?.isActive == true) {
            LorroliaStartupTiming.log("dialogs_load_skipped_in_flight")
            return
        }
        // Captured before launch so this load's completion event can be matched against the latest
        // revision.
        val thisRevision = ++refreshRevision
        loadJob = viewModelScope.launch {
            // Counted inside the coroutine, so skipped requests never increment it.
            networkLoadCount++
            LorroliaStartupTiming.log("dialogs_load_start")
            // Only refresh and retry show isRefreshing; initial and quiet loads update silently.
            val partialLoading = !initial && !quiet
            // Full-screen Loading only when there is nothing cached; otherwise the old error copy
            // is cleared and the cache stays visible while loading.
            if (initial && snapshots.isEmpty()) {
                _state.value = DialogsUiState.Loading(query = query, selectedCategory = selectedCategory)
            } else {
                failedSources = emptySet()
                partialErrorTitle = null
                partialErrorSubtitle = null
                publishFromCache(isRefreshing = partialLoading, pendingSources = false)
            }

            // onUpdate applies each partial result as it arrives; pendingSources is passed on only
            // for initial loads, so other loads never fall back to Loading mid-way.
            when (
                val result = repository.loadSources(
                    sources = sources,
                    decryptDirectPreviews = runE2eeHeavyWork,
                    onUpdate = { progress ->
                        if (progress.sessionInvalid) {
                            // Сессия недействительна — промежуточный прогресс не публикуем.
                            return@loadSources
                        }
                        snapshots.applyOutcomes(progress.outcomesSoFar)
                        logFirstContentIfNeeded(pending = progress.pendingSources)
                        publishFromCache(isRefreshing = partialLoading, pendingSources = initial && progress.pendingSources)
                    },
                )
            ) {
                is DialogsLoadResult.Success -> {
                    // Outcomes are applied before the failure copy is computed, so the final
                    // publish shows both the new items and the banner.
                    snapshots.applyOutcomes(result.outcomes)
                    // For example, two sources where one fails and one succeeds give failed =
                    // {that one} and someSuccess = true, which is a partial-error banner over
                    // content.
                    val failed = result.outcomes.filterValues { it is DialogsSourceOutcome.Failure }.keys
                    val someSuccess = result.outcomes.values.any { it is DialogsSourceOutcome.Success }
                    applyFailureCopy(failed, someSuccess, result.allConnectivityFailure)
                    logFirstContentIfNeeded(pending = false)
                    publishFromCache(isRefreshing = false, pendingSources = false)
                    // Загрузка шла без расшифровки превью: если E2EE уже готов, пересчитываем их отдельно.
                    if (!runE2eeHeavyWork && e2eeRuntimeReady?.value == true) {
                        rehydrateDirectE2eePreviews()
                    }
                    if (manual && thisRevision == refreshRevision) {
                        eventChannel.trySend(DialogsUiEvent.ManualRefreshCompleted(someSuccess))
                    }
                }

                is DialogsLoadResult.Failure -> {
                    // On an invalid session the callback runs and the coroutine ends; the cache,
                    // state and the finish log are left untouched.
                    if (result.sessionInvalid) {
                        // Недействительную сессию обрабатывает вызывающая сторона; кэш не трогаем.
                        onSessionInvalid()
                        return@launch
                    }
                    snapshots.applyOutcomes(result.outcomes)
                    // Nothing cached even after applying the outcomes gives a full-screen Error
                    // with the banner fields cleared.
                    if (snapshots.isEmpty()) {
                        failedSources = emptySet()
                        partialErrorTitle = null
                        partialErrorSubtitle = null
                        _state.value = DialogsUiState.Error(message = result.message)
                    } else {
                        // With no per-source outcomes, every requested source is treated as
                        // failed.
                        val failed = if (result.outcomes.isNotEmpty()) {
                            result.outcomes.filterValues { it is DialogsSourceOutcome.Failure }.keys
                        } else {
                            sources
                        }
                        applyFailureCopy(failed, someSuccessfulSource = false, allConnectivityFailure = result.allConnectivityFailure)
                        publishFromCache(isRefreshing = false, pendingSources = false)
                        // A failed manual refresh over cached content still reports completion,
                        // with false.
                        if (manual && thisRevision == refreshRevision) {
                            eventChannel.trySend(DialogsUiEvent.ManualRefreshCompleted(false))
                        }
                    }
                }
            }
            LorroliaStartupTiming.log("dialogs_load_finished")
        }
    }

    /**
     * Records the failed set for retry and derives banner copy; an empty set clears the banner.
     */
    private fun applyFailureCopy(
        failed: Set<DialogsSource>,
        someSuccessfulSource: Boolean,
        allConnectivityFailure: Boolean,
    ) {
        failedSources = failed
        if (failed.isEmpty()) {
            partialErrorTitle = null
            partialErrorSubtitle = null
            return
        }
        partialErrorTitle = DialogsPartialErrorCopy.title(failed)
        partialErrorSubtitle = DialogsPartialErrorCopy.subtitle(
            failed = failed,
            someSourceSucceeded = someSuccessfulSource,
            allConnectivityFailure = allConnectivityFailure,
        )
    }

    /**
     * Fires only once per ViewModel, on the first progress or success; e.g. 250,000,000 ns elapsed
     * logs 250 ms.
     */
    private fun logFirstContentIfNeeded(pending: Boolean) {
        if (firstContentLogged) return
        firstContentLogged = true
        val elapsed = (System.nanoTime() - viewModelCreatedAtNanos) / 1_000_000L
        LorroliaStartupTiming.logDuration(
            "dialogs_first_content_ms",
            elapsed,
            when {
                pending -> "partial"
                else -> "complete"
            },
        )
    }

    /**
     * Builds the UI state from the merged cache plus the current query, category and error fields.
     */
    private fun publishFromCache(isRefreshing: Boolean, pendingSources: Boolean) {
        val all = snapshots.mergeSorted()
        val filtered = DialogsListFilters.filter(
            items = all,
            category = selectedCategory,
            query = query,
        )
        // A non-blank query with no matches sets searchEmpty, e.g. query "ab" over ten rows that
        // all miss.
        val searchNoResults = query.isNotBlank() && filtered.isEmpty()
        // The category hint applies only when no search is active, the cache has items, the
        // category filters them all out, and no source is still pending.
        val categoryEmptyHint = query.isBlank() && all.isNotEmpty() && filtered.isEmpty() && !pendingSources
        when {
            // No items yet and sources still pending: stay on Loading instead of flashing an empty
            // screen.
            all.isEmpty() && pendingSources -> {
                _state.value = DialogsUiState.Loading(query = query, selectedCategory = selectedCategory)
            }
            all.isEmpty() -> {
                _state.value = DialogsUiState.Empty(
                    query = query,
                    selectedCategory = selectedCategory,
                    isRefreshing = isRefreshing,
                    failedSources = failedSources,
                    partialErrorTitle = partialErrorTitle,
                    partialErrorSubtitle = partialErrorSubtitle,
                    searchEmpty = searchNoResults,
                    pendingSources = pendingSources,
                )
            }
            else -> {
                // items carries the full merged list, while filteredItems is what the current
                // query and category leave.
                _state.value = DialogsUiState.Content(
                    items = all,
                    query = query,
                    selectedCategory = selectedCategory,
                    filteredItems = filtered,
                    isRefreshing = isRefreshing,
                    failedSources = failedSources,
                    partialErrorTitle = partialErrorTitle,
                    partialErrorSubtitle = partialErrorSubtitle,
                    searchEmpty = searchNoResults,
                    categoryEmpty = categoryEmptyHint,
                    pendingSources = pendingSources,
                )
            }
        }
    }

    /**
     * Holds the same dependencies as the ViewModel and passes them through unchanged.
     */
    class Factory(
        private val repository: DialogsRepository,
        private val currentUserId: String?,
        private val e2eeRepositoryProvider: () -> E2eeRepository?,
        private val e2eeRuntimeReady: StateFlow<Boolean>?,
        private val onSessionInvalid: () -> Unit,
        private val dialogsRealtimePatches: SharedFlow<DialogsRealtimePatch>? = null,
        private val groupDialogsRealtimePatches: SharedFlow<GroupDialogsRealtimePatch>? = null,
        private val railActivity: SharedFlow<Unit>? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a request for a supertype such as ViewModel itself.
            if (modelClass.isAssignableFrom(DialogsViewModel::class.java)) {
                return DialogsViewModel(
                    repository = repository,
                    currentUserId = currentUserId,
                    e2eeRepositoryProvider = e2eeRepositoryProvider,
                    e2eeRuntimeReady = e2eeRuntimeReady,
                    onSessionInvalid = onSessionInvalid,
                    dialogsRealtimePatches = dialogsRealtimePatches,
                    groupDialogsRealtimePatches = groupDialogsRealtimePatches,
                    railActivity = railActivity,
                ) as T
            }
            // Any unrelated class is rejected rather than built with these dependencies.
            throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
    }
}

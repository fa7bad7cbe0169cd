/*
 * Loads the dialog list from up to three backend sources (direct messages, channels and group
 * chats) at the same time, and merges them into one load result. loadSources starts one coroutine
 * per requested source. Each fetch runs outside the lock, but recording the outcome, counting
 * completions and reporting progress happen under one Mutex, so only one coroutine at a time
 * changes the shared map, flags and counter. consume sorts each response or thrown error into a
 * per-source outcome, and emitProgress sends a snapshot after each source finishes. Direct-message
 * previews can be decrypted through the optional decryptEnvelope function, either during a load or
 * later through remapDirectDialogs.
 */
package ru.lorrolia.app.data.dialogs

import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException
import retrofit2.Response
import ru.lorrolia.app.core.debug.LorroliaStartupTiming
import ru.lorrolia.app.data.e2ee.E2eeDecryptResult
import ru.lorrolia.app.data.e2ee.E2eeMessageEnvelopeDto
import ru.lorrolia.app.feature.dialogs.DialogListItem
import ru.lorrolia.app.feature.dialogs.DialogsSource

/**
 * When decryptEnvelope is null, direct dialogs are mapped without decrypted previews, even if
 * decryption is requested.
 */
class DialogsRepository(
    private val api: DialogsApi,
    private val decryptEnvelope: (suspend (E2eeMessageEnvelopeDto) -> E2eeDecryptResult)? = null,
) {
    /**
     * Requests every DialogsSource entry and leaves decryptDirectPreviews at false, so previews
     * are not decrypted on this path.
     */
    suspend fun loadUnified(
        onUpdate: (suspend (DialogsCycleProgress) -> Unit)? = null,
    ): DialogsLoadResult = loadSources(onUpdate = onUpdate)

    /**
     * Returns only after every launched job has been joined, so the result reflects all requested
     * sources.
     */
    suspend fun loadSources(
        sources: Set<DialogsSource> = DialogsSource.entries.toSet(),
        decryptDirectPreviews: Boolean = false,
        onUpdate: (suspend (DialogsCycleProgress) -> Unit)? = null,
    ): DialogsLoadResult = coroutineScope {
        // An empty set fails with IllegalArgumentException before any request is made.
        require(sources.isNotEmpty()) { "sources must not be empty" }
        val startedAt = System.nanoTime()
        // These locals are shared by the child coroutines and are changed only inside
        // lock.withLock.
        val outcomes = mutableMapOf<DialogsSource, DialogsSourceOutcome>()
        val lock = Mutex()
        var sessionInvalid = false
        var anyForbidden = false
        var completed = 0
        // This fixed list is what emitProgress compares completed against; coming from a Set, it
        // holds no duplicates.
        val orderedSources = sources.toList()
        // All jobs are launched by map before any join, so the requests run concurrently; forEach
        // then waits for each one.
        orderedSources.map { source ->
            launch {
                when (source) {
                    DialogsSource.DIRECT -> {
                        // runCatching turns a thrown HttpException, IOException or other error
                        // into a Result, which consume then classifies.
                        val result = runCatching { api.dialogs() }
                        // Outcome recording and progress reporting run under the shared lock.
                        lock.withLock {
                            // The Success keeps the raw DTOs next to the mapped items; that list
                            // is the input type that remapDirectDialogs takes.
                            consume(
                                outcomes = outcomes,
                                source = source,
                                metricName = "dialogs_dm_ms",
                                result = result,
                                sessionInvalidRef = { sessionInvalid = it },
                                anyForbiddenRef = { anyForbidden = it },
                                parse = { body ->
                                    DialogsSourceOutcome.Success(
                                        items = mapDirectDialogs(body.dialogs, decryptDirectPreviews),
                                        rawDmDialogs = body.dialogs,
                                    )
                                },
                            )
                            // Incremented after consume, so progress counts this source as
                            // finished; with three sources, the second completion gives 2 < 3 and
                            // pendingSources stays true.
                            completed += 1
                            emitProgress(
                                sessionInvalid = sessionInvalid,
                                onUpdate = onUpdate,
                                outcomes = outcomes,
                                completedSources = completed,
                                requestedSources = orderedSources,
                                anyForbidden = anyForbidden,
                            )
                        }
                    }
                    DialogsSource.CHANNEL -> {
                        val result = runCatching { api.channels() }
                        lock.withLock {
                            // Channels go through mapNotNull, so a channel for which mapChannel
                            // returns null is dropped from the items.
                            consume(
                                outcomes = outcomes,
                                source = source,
                                metricName = "dialogs_channels_ms",
                                result = result,
                                sessionInvalidRef = { sessionInvalid = it },
                                anyForbiddenRef = { anyForbidden = it },
                                parse = { body ->
                                    val mapped = body.channels.mapNotNull(DialogsMapper::mapChannel)
                                    DialogsSourceOutcome.Success(mapped)
                                },
                            )
                            completed += 1
                            emitProgress(
                                sessionInvalid = sessionInvalid,
                                onUpdate = onUpdate,
                                outcomes = outcomes,
                                completedSources = completed,
                                requestedSources = orderedSources,
                                anyForbidden = anyForbidden,
                            )
                        }
                    }
                    DialogsSource.GROUP -> {
                        val result = runCatching { api.groupChats() }
                        lock.withLock {
                            // Groups go through plain map, so every chat in the body becomes an
                            // item.
                            consume(
                                outcomes = outcomes,
                                source = source,
                                metricName = "dialogs_groups_ms",
                                result = result,
                                sessionInvalidRef = { sessionInvalid = it },
                                anyForbiddenRef = { anyForbidden = it },
                                parse = { body ->
                                    val mapped = body.chats.map(DialogsMapper::mapGroup)
                                    DialogsSourceOutcome.Success(mapped)
                                },
                            )
                            completed += 1
                            emitProgress(
                                sessionInvalid = sessionInvalid,
                                onUpdate = onUpdate,
                                outcomes = outcomes,
                                completedSources = completed,
                                requestedSources = orderedSources,
                                anyForbidden = anyForbidden,
                            )
                        }
                    }
                }
            }
        }.forEach { it.join() }

        // The sources run in parallel, so this total comes out near the slowest source plus its
        // parsing, not the sum of all sources.
        val durationMs = elapsedMs(startedAt)
        LorroliaStartupTiming.logDuration("dialogs_network_total_ms", durationMs)
        logRefreshDiagnostics(outcomes, durationMs)

        // An invalid session outweighs everything else: even if other sources succeeded, the
        // result is a Failure that still carries their outcomes.
        if (sessionInvalid) {
            return@coroutineScope DialogsLoadResult.Failure(
                message = "Сессия недействительна",
                sessionInvalid = true,
                outcomes = outcomes.toMap(),
            )
        }
        // True only if every requested source ended as a Failure marked connectivity; a single
        // HTTP failure or success makes it false.
        val requestedConnectivityFailures =
            orderedSources.isNotEmpty() && orderedSources.all { source ->
                val outcome = outcomes[source]
                outcome is DialogsSourceOutcome.Failure && outcome.connectivity
            }
        // One successful source is enough for overall success. For example, DIRECT succeeds and
        // CHANNEL returns 500, which gives Success with CHANNEL recorded as Failure("5xx").
        if (outcomes.values.any { it is DialogsSourceOutcome.Success }) {
            return@coroutineScope DialogsLoadResult.Success(
                outcomes = outcomes.toMap(),
                allConnectivityFailure = false,
            )
        }
        // Forbidden takes priority over connectivity. For example, CHANNEL 403 plus DIRECT
        // IOException gives the restricted message with restricted true and allConnectivityFailure
        // false.
        val message = when {
            anyForbidden -> "Доступ ограничен"
            requestedConnectivityFailures -> "Не удалось обновить список"
            else -> "Не удалось загрузить чаты"
        }
        DialogsLoadResult.Failure(
            message = message,
            restricted = anyForbidden,
            allConnectivityFailure = requestedConnectivityFailures,
            outcomes = outcomes.toMap(),
        )
    }

    /**
     * Forces decryption on for dialogs loaded earlier; it still falls back to plain mapping when
     * no decryptor was supplied.
     */
    suspend fun remapDirectDialogs(dialogs: List<DmDialogDto>): List<DialogListItem> =
        mapDirectDialogs(dialogs, decryptPreviews = true)

    private suspend fun mapDirectDialogs(
        dialogs: List<DmDialogDto>,
        decryptPreviews: Boolean,
    ): List<DialogListItem> {
        if (dialogs.isEmpty()) return emptyList()
        val decryptor = decryptEnvelope
        // This plain mapping path is used when decryption was not asked for or no decryptor
        // exists.
        if (!decryptPreviews || decryptor == null) {
            return dialogs.map { DialogsMapper.mapDm(it) }
        }
        // Decryption runs one dialog at a time inside map, so each decryptor call delays the whole
        // list.
        return dialogs.map { dialog ->
            val last = dialog.lastMessage
            // A null preview means mapDm gets no decrypted text. Call messages are skipped after
            // trim and lowercase, so " CALL " matches; the null check on last also allows the
            // smart cast in the else branch.
            val previewText = when {
                !DialogsPreviewResolver.needsE2eeDecrypt(last) -> null
                last == null -> null
                last.messageType?.trim()?.lowercase().let { it == "call" || it == "call_card" } -> null
                else ->
                    DialogsPreviewResolver.previewFromDecryptResult(
                        decryptor(DialogsPreviewResolver.toEnvelope(last)),
                    )
            }
            DialogsMapper.mapDm(dialog, decryptedPreview = previewText)
        }
    }

    /**
     * Writes at most one outcome for the source and reports the flags through callbacks that set
     * loadSources' locals. It runs after the fetch, so its timing covers classification and
     * parsing, including any preview decryption, but not the network call.
     */
    private suspend fun <T> consume(
        outcomes: MutableMap<DialogsSource, DialogsSourceOutcome>,
        source: DialogsSource,
        metricName: String,
        result: Result<Response<T>>,
        sessionInvalidRef: (Boolean) -> Unit,
        anyForbiddenRef: (Boolean) -> Unit,
        parse: suspend (T) -> DialogsSourceOutcome.Success,
    ) {
        val startedAt = System.nanoTime()
        var networkStatus = "ok"
        result.fold(
            onSuccess = { response: Response<T> ->
                when {
                    // A 2xx response with a null body counts as a failure with category
                    // "empty_body", not as an empty success.
                    response.isSuccessful -> {
                        val body = response.body()
                        if (body == null) {
                            outcomes[source] = DialogsSourceOutcome.Failure(statusCategory = "empty_body")
                            networkStatus = "empty_body"
                        } else {
                            outcomes[source] = parse(body)
                        }
                    }
                    // An invalid session records no outcome for the source.
                    response.code() == 401 -> {
                        // The callback sets sessionInvalid in loadSources, which makes the final
                        // result a session failure.
                        sessionInvalidRef(true)
                        networkStatus = "401"
                    }
                    response.code() == 403 -> {
                        anyForbiddenRef(true)
                        // The outcome category is the generic "4xx", while the logged status keeps
                        // the exact "403".
                        outcomes[source] = DialogsSourceOutcome.Failure(statusCategory = "4xx")
                        networkStatus = "403"
                    }
                    else -> {
                        val code = response.code()
                        // Any code that is not 5xx falls into "4xx", including 3xx. For example,
                        // 302 records category "4xx" but logs "http_3xx", and 404 gives "4xx" and
                        // "http_4xx".
                        val category = if (code in 500..599) "5xx" else "4xx"
                        outcomes[source] = DialogsSourceOutcome.Failure(statusCategory = category)
                        networkStatus = "http_${response.code() / 100}xx"
                    }
                }
            },
            onFailure = { error ->
                when (error) {
                    is HttpException -> {
                        // Applies the same 401, 403 and other rules as the response branch, for
                        // HTTP errors that were thrown as exceptions.
                        when (error.code()) {
                            401 -> {
                                sessionInvalidRef(true)
                                networkStatus = "401"
                            }
                            403 -> {
                                anyForbiddenRef(true)
                                outcomes[source] = DialogsSourceOutcome.Failure(statusCategory = "4xx")
                                networkStatus = "403"
                            }
                            else -> {
                                val code = error.code()
                                val category = if (code in 500..599) "5xx" else "4xx"
                                outcomes[source] = DialogsSourceOutcome.Failure(statusCategory = category)
                                networkStatus = "http_${error.code() / 100}xx"
                            }
                        }
                    }
                    is IOException -> {
                        // Only this branch sets connectivity, which is what allConnectivityFailure
                        // in loadSources depends on.
                        outcomes[source] = DialogsSourceOutcome.Failure(
                            connectivity = true,
                            statusCategory = "io",
                        )
                        networkStatus = "io"
                    }
                    else -> {
                        // Any other exception, for example one thrown by the API call itself, is
                        // recorded under the category "error".
                        outcomes[source] = DialogsSourceOutcome.Failure(statusCategory = "error")
                        networkStatus = "error"
                    }
                }
            },
        )
        LorroliaStartupTiming.logDuration(metricName, elapsedMs(startedAt), networkStatus)
    }

    /**
     * Called under the lock, so callbacks arrive one at a time and completedSources only grows.
     * Nothing is sent when the session is valid and no outcome exists yet.
     */
    private suspend fun emitProgress(
        sessionInvalid: Boolean,
        onUpdate: (suspend (DialogsCycleProgress) -> Unit)?,
        outcomes: Map<DialogsSource, DialogsSourceOutcome>,
        completedSources: Int,
        requestedSources: List<DialogsSource>,
        anyForbidden: Boolean,
    ) {
        when {
            sessionInvalid -> {
                // toMap hands over a copy, so outcomes recorded later do not change a snapshot
                // that was already sent.
                onUpdate?.invoke(
                    DialogsCycleProgress(
                        outcomesSoFar = outcomes.toMap(),
                        pendingSources = completedSources < requestedSources.size,
                        sessionInvalid = true,
                        authRestricted = anyForbidden,
                    ),
                )
            }
            outcomes.isNotEmpty() -> {
                onUpdate?.invoke(
                    DialogsCycleProgress(
                        outcomesSoFar = outcomes.toMap(),
                        pendingSources = completedSources < requestedSources.size,
                        authRestricted = anyForbidden,
                    ),
                )
            }
        }
    }

    private fun logRefreshDiagnostics(
        outcomes: Map<DialogsSource, DialogsSourceOutcome>,
        @Suppress("UNUSED_PARAMETER")
        durationMs: Long,
    ) {
    }

    /**
     * Describes a single source. For example, Failure("5xx") gives "FAIL(5xx)", a Failure without
     * a category gives "FAIL", and a source with no outcome, as after a 401, gives "SKIP".
     */
    private fun logRefreshDiagnosticsLine(
        outcomes: Map<DialogsSource, DialogsSourceOutcome>,
        source: DialogsSource,
    ): String =
        when (val outcome = outcomes[source]) {
            is DialogsSourceOutcome.Success -> "PASS"
            is DialogsSourceOutcome.Failure -> {
                val code = outcome.statusCategory?.let { "($it)" }.orEmpty()
                "FAIL$code"
            }
            null -> "SKIP"
        }

    /**
     * Integer division truncates, so 1_999_999 ns gives 1 ms.
     */
    private fun elapsedMs(startedAt: Long): Long =
        (System.nanoTime() - startedAt) / 1_000_000L
}

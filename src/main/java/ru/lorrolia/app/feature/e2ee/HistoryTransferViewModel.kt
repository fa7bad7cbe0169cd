/*
 * Drives the new-device side of an end-to-end encrypted history transfer, from creating a session
 * through polling for approval to consuming and importing the transferred key. createSession
 * generates a temporary pairing key and registers its public half, and startPolling then watches
 * the server status until it reports payload_ready or a terminal state. consumePayload uses the
 * temporary secret key to fetch and import the payload. Every outcome is published as a
 * HistoryTransferUiState through one StateFlow. The temporary key, the session fields and the poll
 * job are shared mutable state, and each terminal path zeroizes the key and stops polling.
 */
package ru.lorrolia.app.feature.e2ee

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.lorrolia.app.data.e2ee.E2eeHistoryTransferRepository
import ru.lorrolia.app.data.e2ee.HistoryTransferConsumeImportResult
import ru.lorrolia.app.data.e2ee.HistoryTransferCreateResult
import ru.lorrolia.app.data.e2ee.HistoryTransferCreateUiCopy
import ru.lorrolia.app.data.e2ee.HistoryTransferStatusResult

/**
 * Holds the transfer flow for one user, identified by userInternalId, and delegates all network
 * and crypto work to the repository; its state survives configuration changes as long as the
 * ViewModel does.
 */
class HistoryTransferViewModel(
    private val userInternalId: String,
    private val repository: E2eeHistoryTransferRepository,
) : ViewModel() {
    /**
     * Single source of UI state; every transition goes through update or a direct assignment here,
     * and the read-only view is exposed as state.
     */
    private val _state = MutableStateFlow(HistoryTransferUiState())
    val state: StateFlow<HistoryTransferUiState> = _state.asStateFlow()

    /**
     * Lives from key generation until a terminal outcome, reset or onCleared, and is zeroized
     * before being dropped; consumePayload refuses to run without it.
     */
    private var tempKey: E2eeHistoryTransferRepository.TempPairingKey? = null
    /**
     * These three values are copied from a successful create result so that later phases
     * (PayloadReady, a WaitingForWeb rebuilt after NotReady) can show the same session details
     * without a new request.
     */
    private var sessionId: String? = null
    private var sasDisplay: String? = null
    private var deviceName: String? = null
    private var pollJob: Job? = null
    /**
     * Mirrors screen visibility: true between onScreenResumed and onScreenPaused. The poll loop
     * re-checks it on every iteration, and create and consume outcomes only start polling while it
     * is true.
     */
    private var pollingAllowed: Boolean = false

    /** Number of create requests issued by the last [createSession] call. */
    var createRequestCountForLastAction: Int = 0
        /**
         * Reset to 0 synchronously once createSession passes its busy guard and set to 1 inside
         * the coroutine just before the request; a call rejected by the busy guard leaves the
         * previous value untouched.
         */
        private set

    /**
     * Resumes polling only when a session exists and the phase is still WaitingForWeb; in
     * PayloadReady, Error or Success nothing is restarted.
     */
    fun onScreenResumed() {
        pollingAllowed = true
        if (_state.value.phase is HistoryTransferPhase.WaitingForWeb && sessionId != null) {
            startPolling()
        }
    }

    /**
     * Clearing the flag before cancelling also stops a loop that is between checks from running
     * another iteration.
     */
    fun onScreenPaused() {
        pollingAllowed = false
        stopPolling()
    }

    /**
     * Starts a fresh session and discards any previous key; on failure the phase becomes Error,
     * with canRetryCreate false only for Unauthorized.
     */
    fun createSession() {
        if (_state.value.busy) return
        stopPolling()
        // Any earlier pairing key is wiped before a new one replaces it, so at most one temporary
        // key is held at a time.
        zeroizeTemp()
        createRequestCountForLastAction = 0

        // busy is raised as the first step inside the coroutine and lowered in every branch of the
        // result, which is what makes the guard above reject repeated taps while a request is in
        // flight.
        viewModelScope.launch {
            _state.update { it.copy(busy = true, networkHint = null, phase = HistoryTransferPhase.Creating) }
            // The key is stored before the request so that every failure branch below can zeroize
            // it through zeroizeTemp.
            val key = repository.generateTempPairingKey()
            tempKey = key
            createRequestCountForLastAction = 1
            when (val result = repository.createSession(userInternalId, key.publicKey)) {
                is HistoryTransferCreateResult.Ok -> {
                    sessionId = result.sessionId
                    sasDisplay = result.sasDisplay
                    deviceName = result.deviceName
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.WaitingForWeb(
                                sessionId = result.sessionId,
                                sasDisplay = result.sasDisplay,
                                deviceName = result.deviceName,
                                statusLabel = "Ожидание подтверждения на старом устройстве…",
                                expiresAt = result.expiresAt,
                            ),
                        )
                    }
                    // While the screen is paused the session is kept and onScreenResumed starts
                    // polling later, because the phase is WaitingForWeb.
                    if (pollingAllowed) startPolling()
                }
                HistoryTransferCreateResult.NoIdentity -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Error(
                                "На этом устройстве нет ключа шифрования. Подождите завершения настройки.",
                                canRetryCreate = true,
                            ),
                        )
                    }
                }
                // A rejected login cannot be retried here, so this is the only create failure that
                // sets canRetryCreate to false.
                HistoryTransferCreateResult.Unauthorized -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Error(
                                HistoryTransferCreateUiCopy.messageForUnauthorized(),
                                canRetryCreate = false,
                            ),
                        )
                    }
                }
                HistoryTransferCreateResult.TooManySessions -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Error(
                                HistoryTransferCreateUiCopy.messageForTooMany(),
                                canRetryCreate = true,
                            ),
                        )
                    }
                }
                is HistoryTransferCreateResult.HttpError -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Error(
                                HistoryTransferCreateUiCopy.messageForHttp(result.httpStatus),
                                canRetryCreate = true,
                            ),
                        )
                    }
                }
                HistoryTransferCreateResult.Timeout -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Error(
                                HistoryTransferCreateUiCopy.messageForTimeout(),
                                canRetryCreate = true,
                            ),
                        )
                    }
                }
                HistoryTransferCreateResult.NetworkError -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Error(
                                HistoryTransferCreateUiCopy.messageForNetwork(),
                                canRetryCreate = true,
                            ),
                        )
                    }
                }
                // Both malformed-response outcomes share one generic message that asks the user to
                // retry.
                HistoryTransferCreateResult.InvalidResponse,
                HistoryTransferCreateResult.SerializationError,
                -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Error(
                                "Не удалось создать сеанс. Проверьте сеть и повторите.",
                                canRetryCreate = true,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Needs both a session id and the temporary secret key; without either it returns silently, as
     * it does while busy.
     */
    fun consumePayload() {
        if (_state.value.busy) return
        val sid = sessionId ?: return
        val secret = tempKey?.secretKey ?: return
        // Polling is stopped so a status poll cannot overwrite the Consuming phase while the
        // import runs.
        stopPolling()

        viewModelScope.launch {
            _state.update {
                it.copy(
                    busy = true,
                    networkHint = null,
                    phase = HistoryTransferPhase.Consuming,
                )
            }
            // The secret key is passed in, but the key object is kept until the outcome is known,
            // because NotReady and network failures leave the session usable.
            when (val result = repository.consumeAndImport(userInternalId, sid, secret)) {
                is HistoryTransferConsumeImportResult.Success -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Success,
                        )
                    }
                }
                // The payload is not available yet: the flow returns to WaitingForWeb and keeps
                // the key so polling can pick up payload_ready again.
                HistoryTransferConsumeImportResult.NotReady -> {
                    _state.update {
                        // expiresAt is not kept in the ViewModel, so this rebuilt phase carries
                        // null, and updateWaiting will keep that null on later polls.
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.WaitingForWeb(
                                sessionId = sid,
                                sasDisplay = sasDisplay.orEmpty(),
                                deviceName = deviceName.orEmpty(),
                                statusLabel = "Ключ ещё не готов. Ожидание…",
                                expiresAt = null,
                            ),
                        )
                    }
                    if (pollingAllowed) startPolling()
                }
                // Terminal outcomes from here on wipe the key, because the session can no longer
                // be consumed with it.
                HistoryTransferConsumeImportResult.Expired -> {
                    zeroizeTemp()
                    _state.update { it.copy(busy = false, phase = HistoryTransferPhase.Expired) }
                }
                HistoryTransferConsumeImportResult.AlreadyConsumed -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Error(
                                "Этот сеанс уже был использован. Создайте новый сеанс.",
                                canRetryCreate = true,
                            ),
                        )
                    }
                }
                // Transport failures keep the key and return to PayloadReady with a hint, so the
                // user can call consumePayload again for the same session.
                HistoryTransferConsumeImportResult.InvalidResponse,
                HistoryTransferConsumeImportResult.NetworkError,
                -> {
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.PayloadReady(
                                sessionId = sid,
                                sasDisplay = sasDisplay.orEmpty(),
                                deviceName = deviceName.orEmpty(),
                            ),
                            networkHint = "Не удалось подключиться. Повторите получение.",
                        )
                    }
                }
                HistoryTransferConsumeImportResult.Unauthorized -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Error(
                                "Сессия истекла. Войдите снова.",
                                canRetryCreate = false,
                            ),
                        )
                    }
                }
                HistoryTransferConsumeImportResult.DecryptFailed -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Error(
                                "Не удалось проверить пакет переноса. Создайте новый сеанс.",
                                canRetryCreate = true,
                            ),
                        )
                    }
                }
                // Every import-side failure shares one message and offers a new session; the key
                // is wiped because this session is not reused.
                HistoryTransferConsumeImportResult.AccountMismatch,
                HistoryTransferConsumeImportResult.ExportInvalid,
                HistoryTransferConsumeImportResult.ImportFailed,
                -> {
                    zeroizeTemp()
                    _state.update {
                        it.copy(
                            busy = false,
                            phase = HistoryTransferPhase.Error(
                                "Не удалось импортировать ключ. Создайте новый сеанс переноса.",
                                canRetryCreate = true,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Unlike createSession, this also forgets the session id and display values and replaces the
     * whole state, including busy and networkHint, with the defaults.
     */
    fun resetToIdle() {
        stopPolling()
        zeroizeTemp()
        sessionId = null
        sasDisplay = null
        deviceName = null
        _state.value = HistoryTransferUiState()
    }

    /**
     * Wipes the temporary key when the ViewModel is destroyed so it does not outlive the screen.
     */
    override fun onCleared() {
        stopPolling()
        zeroizeTemp()
        super.onCleared()
    }

    /**
     * Polls getSession every POLL_MS until a terminal status, a loss of pollingAllowed or
     * cancellation; it does nothing when no session id is set.
     */
    private fun startPolling() {
        // Cancelling any earlier job first ensures only one poll loop runs per ViewModel.
        stopPolling()
        val sid = sessionId ?: return
        pollJob = viewModelScope.launch {
            // With POLL_MS at 2500, a session stays in pending for at most 24 polls per minute,
            // fewer when requests themselves take time.
            while (isActive && pollingAllowed) {
                when (val status = repository.getSession(sid)) {
                    is HistoryTransferStatusResult.Ok -> {
                        // A successful poll clears a hint left by an earlier network failure.
                        _state.update { it.copy(networkHint = null) }
                        // The status is normalized first, so a value like " Payload_Ready "
                        // matches payload_ready. A null or unknown status falls through to the
                        // empty else branch and polling continues unchanged.
                        when (status.session.status?.trim()?.lowercase()) {
                            "payload_ready" -> {
                                // stopPolling cancels this very job, but cancellation only takes
                                // effect at the next suspension point, so the state update below
                                // still runs and return@launch ends the loop cleanly.
                                stopPolling()
                                _state.update {
                                    it.copy(
                                        phase = HistoryTransferPhase.PayloadReady(
                                            sessionId = sid,
                                            sasDisplay = sasDisplay.orEmpty(),
                                            deviceName = deviceName.orEmpty(),
                                        ),
                                    )
                                }
                                return@launch
                            }
                            "approved" -> updateWaiting("Перенос подтверждён. Старое устройство подготавливает ключ…")
                            "pending" -> updateWaiting("Ожидание подтверждения на старом устройстве…")
                            "expired" -> {
                                stopPolling()
                                zeroizeTemp()
                                _state.update { it.copy(phase = HistoryTransferPhase.Expired) }
                                return@launch
                            }
                            "consumed" -> {
                                stopPolling()
                                zeroizeTemp()
                                _state.update {
                                    it.copy(
                                        phase = HistoryTransferPhase.Error(
                                            "Этот сеанс уже был использован. Создайте новый сеанс.",
                                            canRetryCreate = true,
                                        ),
                                    )
                                }
                                return@launch
                            }
                            else -> {}
                        }
                    }
                    // NotFound, Expired and Unauthorized end the session the same way: stop
                    // polling, wipe the key and show a terminal phase.
                    HistoryTransferStatusResult.NotFound -> {
                        stopPolling()
                        zeroizeTemp()
                        _state.update {
                            it.copy(
                                phase = HistoryTransferPhase.Error(
                                    "Сеанс переноса не найден",
                                    canRetryCreate = true,
                                ),
                            )
                        }
                        return@launch
                    }
                    HistoryTransferStatusResult.Expired -> {
                        stopPolling()
                        zeroizeTemp()
                        _state.update { it.copy(phase = HistoryTransferPhase.Expired) }
                        return@launch
                    }
                    HistoryTransferStatusResult.Unauthorized -> {
                        stopPolling()
                        zeroizeTemp()
                        _state.update {
                            it.copy(
                                phase = HistoryTransferPhase.Error(
                                    "Сессия истекла. Войдите снова.",
                                    canRetryCreate = false,
                                ),
                            )
                        }
                        return@launch
                    }
                    // Transport failures are treated as temporary: only the hint changes, and the
                    // loop retries after the usual delay.
                    HistoryTransferStatusResult.InvalidResponse,
                    HistoryTransferStatusResult.NetworkError,
                    -> {
                        _state.update {
                            it.copy(networkHint = "Нет сети. Повтор…")
                        }
                    }
                }
                // delay is also a cancellation point, so stopPolling or viewModelScope
                // cancellation ends the loop here between requests.
                delay(POLL_MS)
            }
        }
    }

    /**
     * Rebuilds WaitingForWeb with a new status label and no-ops if the session id was cleared
     * meanwhile.
     */
    private fun updateWaiting(hint: String) {
        val sid = sessionId ?: return
        // expiresAt is carried over only when the current phase is already WaitingForWeb; from any
        // other phase it becomes null.
        _state.update {
            it.copy(
                phase = HistoryTransferPhase.WaitingForWeb(
                    sessionId = sid,
                    sasDisplay = sasDisplay.orEmpty(),
                    deviceName = deviceName.orEmpty(),
                    statusLabel = hint,
                    expiresAt = (it.phase as? HistoryTransferPhase.WaitingForWeb)?.expiresAt,
                ),
            )
        }
    }

    /**
     * Safe to call repeatedly; with no job it only keeps pollJob null.
     */
    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Calls zeroize on the key and then drops the reference, so a second call finds null and does
     * nothing.
     */
    private fun zeroizeTemp() {
        tempKey?.zeroize()
        tempKey = null
    }

    /**
     * Passes the user id and repository into the ViewModel, because ViewModelProvider cannot
     * supply constructor arguments by itself.
     */
    class Factory(
        private val userInternalId: String,
        private val repository: E2eeHistoryTransferRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Accepts HistoryTransferViewModel or any supertype it can be assigned to; every other
            // requested class is rejected with IllegalArgumentException.
            if (modelClass.isAssignableFrom(HistoryTransferViewModel::class.java)) {
                return HistoryTransferViewModel(userInternalId, repository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
    }

    companion object {
        /**
         * Pause between the end of one status request and the start of the next, in milliseconds.
         */
        const val POLL_MS = 2_500L
    }
}

package ru.lorrolia.app.data.e2ee

/**
 * Result of polling one history-transfer session. NotFound (404), Expired (410 or status
 * "expired") and Unauthorized (401) end the session; InvalidResponse and NetworkError are
 * transient.
 */
sealed interface HistoryTransferStatusResult {
    data class Ok(val session: HistoryTransferSessionResponse) : HistoryTransferStatusResult
    data object NotFound : HistoryTransferStatusResult
    data object Expired : HistoryTransferStatusResult
    data object Unauthorized : HistoryTransferStatusResult
    data object InvalidResponse : HistoryTransferStatusResult
    data object NetworkError : HistoryTransferStatusResult
}

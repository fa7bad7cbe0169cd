/*
 * Models each possible outcome of creating a history-transfer session as a sealed interface, so a
 * `when` over it can be exhaustive; `Ok` carries the session fields, and the remaining cases carry
 * at most an HTTP status and a backend error code.
 */
package ru.lorrolia.app.data.e2ee

sealed interface HistoryTransferCreateResult {

    /**
     * @param expiresAt may be null.
     */
    data class Ok(
        val sessionId: String,
        val expiresAt: String?,
        val status: String,
        val sasDisplay: String,
        val sasDigits: String,
        val androidTempPublicKeyB64: String,
        val deviceName: String,
    ) : HistoryTransferCreateResult

    data object NoIdentity : HistoryTransferCreateResult
    data object Unauthorized : HistoryTransferCreateResult
    data object Timeout : HistoryTransferCreateResult
    /**
     * `backendErrorCode` defaults to null, so an error can be built from the status alone.
     */
    data class HttpError(val httpStatus: Int, val backendErrorCode: String? = null) : HistoryTransferCreateResult
    data object TooManySessions : HistoryTransferCreateResult
    data object NetworkError : HistoryTransferCreateResult
    data object InvalidResponse : HistoryTransferCreateResult
    data object SerializationError : HistoryTransferCreateResult
}

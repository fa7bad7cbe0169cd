/*
 * Lists the outcomes of consuming a history transfer and importing what it holds: only Success
 * carries data, a count of imported items, while each other case carries no data and names one
 * failure or not-ready state.
 */
package ru.lorrolia.app.data.e2ee

sealed interface HistoryTransferConsumeImportResult {
    data class Success(val importedCount: Int) : HistoryTransferConsumeImportResult
    data object NotReady : HistoryTransferConsumeImportResult
    data object Expired : HistoryTransferConsumeImportResult
    data object AlreadyConsumed : HistoryTransferConsumeImportResult
    data object AccountMismatch : HistoryTransferConsumeImportResult
    data object DecryptFailed : HistoryTransferConsumeImportResult
    data object ExportInvalid : HistoryTransferConsumeImportResult
    data object ImportFailed : HistoryTransferConsumeImportResult
    data object NetworkError : HistoryTransferConsumeImportResult
    data object Unauthorized : HistoryTransferConsumeImportResult
    data object InvalidResponse : HistoryTransferConsumeImportResult
}
